package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.pf4j.RuntimeMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.http.HttpRequest;
import org.springframework.http.server.reactive.HttpHandler;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;

import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

import run.halo.app.core.extension.Setting;
import run.halo.app.core.extension.User;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.Scheme;
import run.halo.app.extension.Secret;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;

import site.melvitro.lywqPluginAuth.utils.LywqPluginsUtil;

/**
 * Stand-in for the Halo server, doing the host's part for this plugin and no more: it starts the
 * mail server (GreenMail) and the licence server stand-in, keeps extensions in memory, loads the
 * plugin as Halo does, runs its reconcilers and serves HTTP. {@link #main} serves on
 * 127.0.0.1:8090 with SMTP on 3025 and IMAP on 3143.
 */
public class HaloStandIn implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(HaloStandIn.class);

    public static final String ADMIN = "admin";

    public static final String ADMIN_EMAIL = "admin@halo.local";

    static final String EXTERNAL_URL = "http://localhost:8090/";

    private final GreenMail greenMail;

    private final LicenceServerStandIn licenceServer;

    private final ExtensionStore store = new ExtensionStore();

    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();

    private final BasePlugin plugin;

    private final List<Controller> controllers = new ArrayList<>();

    private final HttpHandler httpHandler;

    private DisposableServer server;

    public static void main(String[] args) {
        HaloStandIn halo = new HaloStandIn(ServerSetupTest.SMTP_IMAP);
        halo.serve(8090);
        Runtime.getRuntime().addShutdownHook(new Thread(halo::close));
        log.info("Halo stand-in serves http://127.0.0.1:8090/ (SMTP 3025, IMAP 3143)");
        halo.server.onDispose().block();
    }

    public HaloStandIn(ServerSetup... mailSetups) {
        // 1. The outside parts.
        greenMail = new GreenMail(mailSetups);
        greenMail.start();
        greenMail.setUser(ADMIN_EMAIL, ADMIN_EMAIL, ADMIN);
        try {
            licenceServer = new LicenceServerStandIn();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty(LywqPluginsUtil.SERVER_PROPERTY, licenceServer.address());

        // 2 and 3. The store, Halo's core types and the seeds.
        List.of(User.class, ConfigMap.class, Secret.class, Setting.class)
            .forEach(type -> store.register(Scheme.buildFromType(type)));
        User admin = new User();
        admin.setMetadata(metadata(ADMIN));
        admin.setSpec(new User.UserSpec());
        admin.getSpec().setDisplayName("Administrator");
        admin.getSpec().setEmail(ADMIN_EMAIL);
        admin.getSpec().setPassword(ADMIN);
        store.create(admin);
        Secret notifier = new Secret();
        notifier.setMetadata(metadata("notifier-setting-secret"));
        notifier.setStringData(Map.of("default-email-notifier.json", """
            {"sender": {"enable": true, "displayName": "Halo", "username": "%s", "sender": "%s",
             "password": "%s", "host": "127.0.0.1", "port": %d, "encryption": "NONE"}}"""
            .formatted(ADMIN_EMAIL, ADMIN_EMAIL, ADMIN, greenMail.getSmtp().getPort())));
        store.create(notifier);

        // 4. The plugin, as Halo loads it.
        JsonNode manifest = readYaml("classpath:plugin.yaml").get(0);
        PluginContext pluginContext = PluginContext.builder()
            .name(manifest.at("/metadata/name").asText())
            .version(manifest.at("/spec/version").asText())
            .configMapName(manifest.at("/spec/configMapName").asText())
            .runtimeMode(RuntimeMode.DEVELOPMENT)
            .build();
        loadSetting(manifest.at("/spec/settingName").asText(), pluginContext.getConfigMapName());
        var beans = context.getBeanFactory();
        beans.registerSingleton("pluginContext", pluginContext);
        beans.registerSingleton("extensionClient", store);
        beans.registerSingleton("reactiveExtensionClient", new ReactiveStore(store));
        beans.registerSingleton("externalUrlSupplier", new StandInExternalUrl());
        context.scan("site.melvitro.lywqPluginAuth");
        context.refresh();
        plugin = context.getBean(BasePlugin.class);
        plugin.start();
        for (Reconciler<?> reconciler : context.getBeansOfType(Reconciler.class).values()) {
            @SuppressWarnings("unchecked")
            Reconciler<Reconciler.Request> requestReconciler = (Reconciler<Reconciler.Request>) reconciler;
            Controller controller = requestReconciler.setupWith(new ControllerBuilder(requestReconciler, store));
            controller.start();
            controllers.add(controller);
        }

        // 5. The web layer.
        httpHandler = HostHttp.handler(context, store);
    }

    public void serve(int port) {
        server = HttpServer.create().host("127.0.0.1").port(port)
            .handle(new ReactorHttpHandlerAdapter(httpHandler))
            .bindNow();
    }

    public HttpHandler httpHandler() {
        return httpHandler;
    }

    public GreenMail greenMail() {
        return greenMail;
    }

    public ExtensionStore store() {
        return store;
    }

    public AnnotationConfigApplicationContext context() {
        return context;
    }

    public BasePlugin plugin() {
        return plugin;
    }

    @Override
    public void close() {
        plugin.stop();
        controllers.forEach(Controller::dispose);
        context.close();
        if (server != null) {
            server.disposeNow();
        }
        licenceServer.close();
        greenMail.stop();
    }

    /**
     * Stores the plugin's Setting from extensions/, and its config map made from the Setting's
     * default values when there is none.
     */
    private void loadSetting(String settingName, String configMapName) {
        try {
            for (Resource resource : new PathMatchingResourcePatternResolver()
                .getResources("classpath*:extensions/*.yaml")) {
                for (JsonNode document : readYaml(resource)) {
                    if (!"Setting".equals(document.path("kind").asText())
                        || !settingName.equals(document.at("/metadata/name").asText())) {
                        continue;
                    }
                    store.create(ExtensionStore.MAPPER.convertValue(document, Setting.class));
                    Map<String, String> data = new LinkedHashMap<>();
                    for (JsonNode form : document.at("/spec/forms")) {
                        ObjectNode values = ExtensionStore.MAPPER.createObjectNode();
                        form.path("formSchema").forEach(field -> {
                            if (field.has("value")) {
                                values.set(field.get("name").asText(), field.get("value"));
                            }
                        });
                        data.put(form.get("group").asText(), values.toString());
                    }
                    if (store.fetch(ConfigMap.class, configMapName).isEmpty()) {
                        ConfigMap configMap = new ConfigMap();
                        configMap.setMetadata(metadata(configMapName));
                        configMap.setData(data);
                        store.create(configMap);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<JsonNode> readYaml(String location) {
        return readYaml(new PathMatchingResourcePatternResolver().getResource(location));
    }

    private static List<JsonNode> readYaml(Resource resource) {
        try (InputStream in = resource.getInputStream()) {
            return new YAMLMapper().readerFor(JsonNode.class).<JsonNode>readValues(in).readAll();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Metadata metadata(String name) {
        Metadata metadata = new Metadata();
        metadata.setName(name);
        return metadata;
    }

    /**
     * Halo's external URL, as set in its configuration.
     */
    private static class StandInExternalUrl implements ExternalUrlSupplier {

        @Override
        public URI get() {
            return URI.create(EXTERNAL_URL);
        }

        @Override
        public URL getURL(HttpRequest request) {
            return getRaw();
        }

        @Override
        public URL getRaw() {
            try {
                return get().toURL();
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
