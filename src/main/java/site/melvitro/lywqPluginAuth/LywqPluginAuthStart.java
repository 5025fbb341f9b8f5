/*
 * Runs a license check when the plugin starts. If the check fails, it deletes the license and logs
 * an error. It then registers five extension types with the scheme manager, each with named
 * indexes built from getter functions. This registration happens whatever the check's outcome. On
 * stop, the same five types are looked up by class and unregistered, so start and stop must be
 * kept in step whenever a type is added or removed.
 */
package site.melvitro.lywqPluginAuth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.index.IndexAttributeFactory;
import run.halo.app.extension.index.IndexSpec;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;

import site.melvitro.lywqPluginAuth.reconcile.schedule.SchedulerEventTracker;
import site.melvitro.lywqPluginAuth.scheme.LywqPlugin;
import site.melvitro.lywqPluginAuth.scheme.LywqPluginAuthLog;
import site.melvitro.lywqPluginAuth.scheme.PermanentAuthCode;
import site.melvitro.lywqPluginAuth.scheme.PermanentAuthUser;
import site.melvitro.lywqPluginAuth.utils.LywqPluginsUtil;

/**
 * Marking this BasePlugin subclass as a Spring component lets it be built by constructor injection
 * with the plugin context, the scheme manager and the utility.
 */
@Component
public class LywqPluginAuthStart extends BasePlugin {

    private static final Logger log = LoggerFactory.getLogger(LywqPluginAuthStart.class);

    /**
     * This field is shared between start and stop: start registers schemes on this instance and
     * stop unregisters them from it.
     */
    private final SchemeManager schemeManager;

    private final LywqPluginsUtil lywqPluginsUtil;

    public LywqPluginAuthStart(PluginContext pluginContext, SchemeManager schemeManager, LywqPluginsUtil lywqPluginsUtil) {
        super(pluginContext);
        this.schemeManager = schemeManager;
        this.lywqPluginsUtil = lywqPluginsUtil;
    }

    @Override
    public void start() {
        // The check result only decides whether the license is deleted and which message is
        // logged; no later step in start depends on it.
        boolean checked = lywqPluginsUtil.checkAuth();
        if (!checked) {
            lywqPluginsUtil.deleteLicense();
            log.error("授权管理插件授权失败！");
        } else {
            log.info("授权管理插件授权成功！");
        }
        // Each register call takes the class and a consumer that adds index specs. The index name
        // is the key that queries use, and its function pulls the matching value from each stored
        // object. Tracker objects are indexed by their own name getter.
        schemeManager.register(SchedulerEventTracker.class, indexSpecs -> {
            indexSpecs.add(new IndexSpec()
                    .setName("name")
                    .setIndexFunc(IndexAttributeFactory.simpleAttribute(SchedulerEventTracker.class, SchedulerEventTracker::getName))
            );
        });
        // The plugin type is indexed on two spec fields, key and name, both read through
        // getSpec().
        schemeManager.register(LywqPlugin.class, indexSpecs -> {
            indexSpecs.add(new IndexSpec()
                    .setName("spec.key")
                    .setIndexFunc(IndexAttributeFactory.simpleAttribute(
                            LywqPlugin.class, lywqPlugin -> lywqPlugin.getSpec().getKey())
                    ));
            indexSpecs.add(new IndexSpec()
                    .setName("spec.name")
                    .setIndexFunc(IndexAttributeFactory.simpleAttribute(
                            LywqPlugin.class, lywqPlugin -> lywqPlugin.getSpec().getName())
                    ));
        });
        // Log entries get four indexes, all read from the spec: plugin key, status, domain and
        // user, so logs can be filtered by any of them.
        schemeManager.register(LywqPluginAuthLog.class, indexSpecs -> {
            indexSpecs.add(new IndexSpec()
                    .setName("spec.pluginKey")
                    .setIndexFunc(IndexAttributeFactory.simpleAttribute(
                            LywqPluginAuthLog.class, lywqPluginAuthLog -> lywqPluginAuthLog.getSpec().getPluginKey())
                    ));
            indexSpecs.add(new IndexSpec()
                    .setName("spec.authStatus")
                    .setIndexFunc(IndexAttributeFactory.simpleAttribute(
                            LywqPluginAuthLog.class, lywqPluginAuthLog -> lywqPluginAuthLog.getSpec().getAuthStatus())
                    ));
            indexSpecs.add(new IndexSpec()
                    .setName("spec.authDomain")
                    .setIndexFunc(IndexAttributeFactory.simpleAttribute(
                            LywqPluginAuthLog.class, lywqPluginAuthLog -> lywqPluginAuthLog.getSpec().getAuthDomain())
                    ));
            indexSpecs.add(new IndexSpec()
                    .setName("spec.authUser")
                    .setIndexFunc(IndexAttributeFactory.simpleAttribute(
                            LywqPluginAuthLog.class, lywqPluginAuthLog -> lywqPluginAuthLog.getSpec().getAuthUser())
                    ));
        });
        // Permanent codes are indexed on six top-level getters rather than spec fields, which is
        // why these index names have no spec prefix.
        schemeManager.register(PermanentAuthCode.class, indexSpecs -> {
            indexSpecs.add(new IndexSpec()
                    .setName("code")
                    .setIndexFunc(IndexAttributeFactory.simpleAttribute(PermanentAuthCode.class, PermanentAuthCode::getCode)));
            indexSpecs.add(new IndexSpec()
                    .setName("pluginKey")
                    .setIndexFunc(IndexAttributeFactory.simpleAttribute(PermanentAuthCode.class, PermanentAuthCode::getPluginKey)));
            indexSpecs.add(new IndexSpec()
                    .setName("authUser")
                    .setIndexFunc(IndexAttributeFactory.simpleAttribute(PermanentAuthCode.class, PermanentAuthCode::getAuthUser)));
            indexSpecs.add(new IndexSpec()
                    .setName("authTime")
                    .setIndexFunc(IndexAttributeFactory.simpleAttribute(PermanentAuthCode.class, PermanentAuthCode::getAuthTime)));
            indexSpecs.add(new IndexSpec()
                    .setName("channel")
                    .setIndexFunc(IndexAttributeFactory.simpleAttribute(PermanentAuthCode.class, PermanentAuthCode::getChannel)));
            indexSpecs.add(new IndexSpec()
                    .setName("status")
                    .setIndexFunc(IndexAttributeFactory.simpleAttribute(PermanentAuthCode.class, PermanentAuthCode::getStatus)));
        });
        // Users are indexed on three fields and share the pluginKey and authTime index names with
        // the code type.
        schemeManager.register(PermanentAuthUser.class, indexSpecs -> {
            indexSpecs.add(new IndexSpec()
                    .setName("authUser")
                    .setIndexFunc(IndexAttributeFactory.simpleAttribute(PermanentAuthUser.class, PermanentAuthUser::getAuthUser)));
            indexSpecs.add(new IndexSpec()
                    .setName("pluginKey")
                    .setIndexFunc(IndexAttributeFactory.simpleAttribute(PermanentAuthUser.class, PermanentAuthUser::getPluginKey)));
            indexSpecs.add(new IndexSpec()
                    .setName("authTime")
                    .setIndexFunc(IndexAttributeFactory.simpleAttribute(PermanentAuthUser.class, PermanentAuthUser::getAuthTime)));
        });
        // This message goes to standard output rather than to the logger.
        System.out.println("插件启动成功！");
    }

    @Override
    public void stop() {
        // Each type is first looked up by class to get the scheme registered in start, then
        // unregistered. The tracker type, registered first, is removed last.
        schemeManager.unregister(schemeManager.get(LywqPlugin.class));
        schemeManager.unregister(schemeManager.get(LywqPluginAuthLog.class));
        schemeManager.unregister(schemeManager.get(PermanentAuthCode.class));
        schemeManager.unregister(schemeManager.get(PermanentAuthUser.class));
        schemeManager.unregister(schemeManager.get(SchedulerEventTracker.class));
        System.out.println("插件停止！");
    }


}
