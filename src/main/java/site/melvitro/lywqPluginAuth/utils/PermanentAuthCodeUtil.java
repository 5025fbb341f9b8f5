/*
 * Issues and redeems authorization codes for plugin auth logs. Short-lived eight-digit codes exist
 * only in an in-memory timed cache. Twelve-character permanent codes are stored through
 * PermanentAuthCodeService with a PENDING status. Each successful check ends in
 * updateLywqPluginAuthLog, which stamps the log with an auth time, an expiry and status "1". The
 * expiry is a configured number of days for short and remote codes and a fixed far-future time for
 * permanent ones. Redeeming a permanent code also needs an authenticated user from the reactive
 * security context, and it marks the code USED and records a PermanentAuthUser.
 */
package site.melvitro.lywqPluginAuth.utils;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.TimedCache;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONUtil;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;

import site.melvitro.lywqPluginAuth.config.LywqPluginAuthConfig;
import site.melvitro.lywqPluginAuth.entity.RegistrationCodeResults;
import site.melvitro.lywqPluginAuth.scheme.LywqPluginAuthLog;
import site.melvitro.lywqPluginAuth.scheme.PermanentAuthCode;
import site.melvitro.lywqPluginAuth.scheme.PermanentAuthUser;
import site.melvitro.lywqPluginAuth.service.LywqPluginAuthLogService;
import site.melvitro.lywqPluginAuth.service.PermanentAuthCodeService;
import site.melvitro.lywqPluginAuth.service.PermanentAuthUserService;

@Component
public class PermanentAuthCodeUtil {
    private final PermanentAuthUserService permanentAuthUserService;
    private final PermanentAuthCodeService permanentAuthCodeService;
    private final LywqPluginAuthLogService lywqPluginAuthLogService;
    private final ReactiveExtensionClient reactiveExtensionClient;
    private final PluginCacheManager pluginCacheManager;

    /**
     * SHORT makes the log expire after the configured number of days, while LONG makes it expire
     * at PERMANENT_AUTH_TIME.
     */
    public enum VALIDITY_PERIOD_TYPE {
        LONG, SHORT
    }

    /**
     * Holds short codes, with each code as both key and value; the one-minute default timeout is
     * overridden per entry in generateAuthCode. The cache belongs to this bean instance, so codes
     * live only in this process's memory.
     */
    TimedCache<String, String> timedCache = CacheUtil.newTimedCache(DateUnit.MINUTE.getMillis());

    // 远程注册码检查地址
    private static final String CHECK_REGISTRATION_CODE_URL = "https://auth.example/api/content/registrationCode/check/";

    // 永久授权时间
    public static final String PERMANENT_AUTH_TIME = "2099-12-31 00:00:00";

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    // 使用安全随机数从给定字符集中生成验证码
    private static String secureRandomString(String baseString, int length) {
        // Draws each character independently and uniformly from baseString, so ten digits at
        // length 8 give 10^8 possible codes; an empty baseString makes nextInt throw.
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(baseString.charAt(SECURE_RANDOM.nextInt(baseString.length())));
        }
        return sb.toString();
    }

    /**
     * Draws again through a recursive call while the drawn code is still cached, so no two live
     * short codes share a value.
     */
    public Mono<String> generateAuthCode() {
        String code = secureRandomString("0123456789", 8);
        String cachedCode = this.timedCache.get(code);
        if (ObjectUtil.isNotEmpty(cachedCode)) {
            return generateAuthCode();
        }
        // 有效的验证码5分钟
        timedCache.put(code, code, 5 * DateUnit.MINUTE.getMillis());
        return Mono.just(code);
    }

    /**
     * Produces a code in the same eight-digit form but neither caches nor stores it.
     */
    public String generateRemotePermanentAuthCode() {
        return secureRandomString("0123456789", 8);
    }

    /**
     * Draws a code over A–Z and 0–9 and re-runs itself with a new draw if a stored code already
     * has that value; otherwise it stores a PENDING code for the given plugin and channel and
     * emits true once create emits.
     */
    public Mono<Boolean> generatePermanentAuthCode(String pluginKey, String channel, String userName) {

        String code = secureRandomString("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 12);

        return this.permanentAuthCodeService.findByCode(code)
            .flatMap(permanentAuthCode -> this.generatePermanentAuthCode(pluginKey, channel, userName))
            .switchIfEmpty(Mono.defer(() -> {
                PermanentAuthCode permanentAuthCode = new PermanentAuthCode();
                permanentAuthCode
                    .setCode(code)
                    .setPluginKey(pluginKey)
                    .setChannel(channel)
                    .setStatus(PermanentAuthCode.Status.PENDING.name());

                // An empty userName leaves the code unbound so any user may redeem it, while a
                // non-empty one restricts redemption to that user in checkPermanentAuthCode.
                if (ObjectUtil.isNotEmpty(userName)) {
                    permanentAuthCode.setAuthUser(userName);
                }

                Metadata metadata = new Metadata();
                // The code doubles as the stored extension's metadata name.
                metadata.setName(code);
                metadata.setCreationTimestamp(Instant.now());
                permanentAuthCode.setMetadata(metadata);

                return this.permanentAuthCodeService.create(permanentAuthCode).flatMap(permanentAuthCodeNew -> Mono.just(true));
            }));
    }

    /**
     * A match is removed from the cache right away, so each short code works only once, and the
     * log then gets a SHORT expiry; unknown or expired codes give false without touching the log.
     */
    public Mono<Boolean> checkAuthCode(LywqPluginAuthLog lywqPluginAuthLog, String code) {

        String cachedCode = this.timedCache.get(code);
        if (ObjectUtil.isNotEmpty(cachedCode) && code.equals(cachedCode)) {
            this.timedCache.remove(cachedCode);
            return this.updateLywqPluginAuthLog(lywqPluginAuthLog, VALIDITY_PERIOD_TYPE.SHORT);
        }

        return Mono.just(false);
    }

    /**
     * Sends a code to permanent redemption when a stored permanent code with that value exists,
     * and otherwise to the short-code cache check.
     */
    public Mono<Boolean> checkTemporaryFreeAuthCodeSwitch(LywqPluginAuthLog lywqPluginAuthLog, String code) {
        return this.permanentAuthCodeService.findByCode(code)
            .flatMap(permanentAuthCode -> this.checkPermanentAuthCode(lywqPluginAuthLog, code))
            .switchIfEmpty(this.checkAuthCode(lywqPluginAuthLog, code));
    }

    public Mono<Boolean> checkPermanentAuthCode(LywqPluginAuthLog lywqPluginAuthLog, String code) {

        // A status other than PENDING, a different plugin key, a code bound to another user or a
        // missing code all yield false; the final switchIfEmpty also turns an absent security
        // context or user into false.
        return this.permanentAuthCodeService.findByCode(code)
            .flatMap(permanentAuthCode -> {
                // 验证码必须是待使用
                if (PermanentAuthCode.Status.PENDING.name().equals(permanentAuthCode.getStatus())
                    && permanentAuthCode.getPluginKey().equals(lywqPluginAuthLog.getSpec().getPluginKey())) {

                    return this.getContextUser().flatMap(contextUser -> {
                        String userName = contextUser.getMetadata().getName();
                        if (ObjectUtil.isNotEmpty(permanentAuthCode.getAuthUser()) && !permanentAuthCode.getAuthUser().equals(userName)) {
                            return Mono.just(false);
                        }
                        // 更新授权信息
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");
                        LocalDateTime now = LocalDateTime.now();
                        // Minute precision without seconds, the same pattern
                        // updateLywqPluginAuthLog uses for the log.
                        String authTime = now.format(formatter);
                        permanentAuthCode.setAuthUser(userName)
                            .setAuthTime(authTime)
                            // 标记授权验证码已使用
                            .setStatus(PermanentAuthCode.Status.USED.name());

                        // The code is saved as USED before the PermanentAuthUser and the log are
                        // written, so if a later step fails the code is already consumed.
                        return this.permanentAuthCodeService.update(permanentAuthCode).flatMap(permanentAuthCodeNew -> {
                            // 生成永久授权用户信息
                            return this.createPermanentAuthUser(permanentAuthCodeNew, userName, authTime);
                        }).flatMap(res -> {
                            // 更新授权日志
                            return this.updateLywqPluginAuthLog(lywqPluginAuthLog, VALIDITY_PERIOD_TYPE.LONG);
                        });
                    });
                } else {
                    return Mono.just(false);
                }
            })
            .switchIfEmpty(Mono.just(false));
    }

    /**
     * Makes a blocking HTTP GET with the code appended to the check URL when the method is called,
     * not on subscription. Only a true data value grants a SHORT expiry; a network error, an
     * unparsable body, missing data or non-Boolean data (ClassCastException) all reach the catch
     * or the false path.
     */
    public Mono<Boolean> checkRemotePermanentAuthCode(LywqPluginAuthLog lywqPluginAuthLog, String code) {
        try {
            // 调用远程接口查验授权码
            String apiUrl = CHECK_REGISTRATION_CODE_URL + code;

            HttpResponse response = HttpUtil.createGet(apiUrl)
                .header("API-Authorization", "YOUR_API_TOKEN")
                .execute();

            RegistrationCodeResults registrationCodeResults = JSONUtil.toBean(response.body(), RegistrationCodeResults.class);

            boolean checked = registrationCodeResults != null && registrationCodeResults.getData() != null && (Boolean) registrationCodeResults.getData();

            if (checked) {
                return this.updateLywqPluginAuthLog(lywqPluginAuthLog, VALIDITY_PERIOD_TYPE.SHORT);
            }

        } catch (Exception e) {
            // 查验失败视为未授权
        }
        return Mono.just(false);
    }

    /**
     * Records that userName now holds a permanent grant for the code's plugin; the random dashless
     * 32-character UUID serves as both id and metadata name.
     */
    private Mono<Boolean> createPermanentAuthUser(PermanentAuthCode permanentAuthCode, String userName, String authTime) {
        PermanentAuthUser permanentAuthUser = new PermanentAuthUser();
        String id = IdUtil.simpleUUID();
        permanentAuthUser.setId(id)
            .setPluginKey(permanentAuthCode.getPluginKey())
            .setAuthUser(userName)
            .setAuthTime(authTime);

        Metadata metadata = new Metadata();
        metadata.setName(id);
        metadata.setCreationTimestamp(Instant.now());
        permanentAuthUser.setMetadata(metadata);

        return this.permanentAuthUserService.create(permanentAuthUser)
            .flatMap(permanentAuthUserNew -> Mono.just(true));
    }

    /**
     * 更新授权日志信息
     *
     * @param lywqPluginAuthLog 日志对象
     * @param type              授权类型
     * @return bool
     */
    private Mono<Boolean> updateLywqPluginAuthLog(LywqPluginAuthLog lywqPluginAuthLog, VALIDITY_PERIOD_TYPE type) {
        // Reads the plugin config on every call, so a changed authDay applies to the next grant.
        LywqPluginAuthConfig config = this.pluginCacheManager.getConfig(LywqPluginAuthConfig.class);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");
        LocalDateTime now = LocalDateTime.now();
        String authTime = now.format(formatter);
        // Example: with authDay 7, a SHORT check sets expireTime to the same minute seven days
        // later; for LONG this value is replaced below.
        String expireTime = now.plusDays(config.getAuthDay()).format(formatter);
        if (VALIDITY_PERIOD_TYPE.LONG == type) {
            // Reformats the fixed permanent time into the log's pattern, so the permanent expiry
            // has the same minute-precision form as the other times.
            expireTime = DateUtil.parseLocalDateTime(PERMANENT_AUTH_TIME).format(formatter);
        }
        lywqPluginAuthLog.getSpec().setAuthTime(authTime);
        lywqPluginAuthLog.getSpec().setExpireTime(expireTime);
        // Status "1" is written for both SHORT and LONG grants, and the passed-in log object is
        // mutated in place before it is saved.
        lywqPluginAuthLog.getSpec().setAuthStatus("1");
        return this.lywqPluginAuthLogService.update(lywqPluginAuthLog).flatMap(lywqPluginAuthLogNew -> Mono.just(true));
    }

    /**
     * Resolves the User whose name equals the authenticated principal's name; without a security
     * context the Mono is empty.
     */
    protected Mono<User> getContextUser() {
        return ReactiveSecurityContextHolder.getContext()
            .flatMap(ctx -> {
                return this.reactiveExtensionClient.fetch(User.class, ctx.getAuthentication().getName());
            });
    }

    public PermanentAuthCodeUtil(PermanentAuthUserService permanentAuthUserService, PermanentAuthCodeService permanentAuthCodeService, LywqPluginAuthLogService lywqPluginAuthLogService, ReactiveExtensionClient reactiveExtensionClient, PluginCacheManager pluginCacheManager) {
        this.permanentAuthUserService = permanentAuthUserService;
        this.permanentAuthCodeService = permanentAuthCodeService;
        this.lywqPluginAuthLogService = lywqPluginAuthLogService;
        this.reactiveExtensionClient = reactiveExtensionClient;
        this.pluginCacheManager = pluginCacheManager;
    }
}
