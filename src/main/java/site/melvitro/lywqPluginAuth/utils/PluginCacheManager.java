package site.melvitro.lywqPluginAuth.utils;

import cn.hutool.json.JSONUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionClient;

import site.melvitro.lywqPluginAuth.annotation.GroupName;
import site.melvitro.lywqPluginAuth.config.LywqPluginAuthConfig;

/**
 * Caches the plugin's settings: the config map's data, group name to the JSON of that group.
 */
@Component
public class PluginCacheManager {

    private final Map<String, String> cache = new ConcurrentHashMap<>();

    private final ExtensionClient client;

    public PluginCacheManager(ExtensionClient client) {
        this.client = client;
    }

    public void put(String key, String value) {
        cache.put(key, value);
    }

    /**
     * Reads the group named by the type's {@link GroupName}; while nothing is cached, the config
     * map is read from Halo first.
     */
    public <T> T getConfig(Class<T> type) {
        String data = cache.computeIfAbsent(LywqPluginAuthConfig.CONFIG_MAP_NAME,
            name -> client.fetch(ConfigMap.class, name)
                .map(configMap -> JSONUtil.toJsonStr(configMap.getData()))
                .orElse("{}"));
        String group = type.getAnnotation(GroupName.class).value();
        return JSONUtil.toBean(JSONUtil.parseObj(data).getStr(group, "{}"), type);
    }
}
