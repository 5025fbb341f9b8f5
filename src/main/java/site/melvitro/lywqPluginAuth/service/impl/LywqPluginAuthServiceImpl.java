/*
 * Serves the plugin licensing endpoints. Each public handler reads query parameters or a JSON body
 * and turns away blank required values early. It then passes work to private helpers that call the
 * log, plugin, user, permanent-code and email services and wrap the outcome in a ServerResponse. A
 * grant moves through four steps: createAuth saves a record with status "0", or with "1", a
 * license and a far expiry when the user is listed as permanently authorised; autoAuth checks a
 * code and mails the admin; checkAuth issues or compares a license for a domain; clearExpiredAuth
 * resets status to "0" and mails the user. Limits, channels, secrets and the admin address are
 * read from the cached plugin config on every call, so a config change applies to the next
 * request. Record lists are sorted by defaultComparator and plugin lists by
 * defaultGroupComparator, so "first match" means null or lowest priority first, then earliest
 * creation, then name.
 */
package site.melvitro.lywqPluginAuth.service.impl;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.symmetric.AES;
import cn.hutool.crypto.symmetric.SymmetricAlgorithm;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.lang.Nullable;
import org.springframework.scheduling.annotation.Async;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.comparator.Comparators;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.util.HtmlUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;
import run.halo.app.extension.Metadata;
import run.halo.app.infra.ExternalUrlSupplier;

import site.melvitro.lywqPluginAuth.config.LywqPluginAuthConfig;
import site.melvitro.lywqPluginAuth.query.LywqPluginAuthLogQuery;
import site.melvitro.lywqPluginAuth.query.NoticeQuery;
import site.melvitro.lywqPluginAuth.query.PermanentAuthCodeQuery;
import site.melvitro.lywqPluginAuth.query.PermanentAuthUserQuery;
import site.melvitro.lywqPluginAuth.scheme.LywqPlugin;
import site.melvitro.lywqPluginAuth.scheme.LywqPluginAuthLog;
import site.melvitro.lywqPluginAuth.scheme.PermanentAuthCode;
import site.melvitro.lywqPluginAuth.scheme.PermanentAuthUser;
import site.melvitro.lywqPluginAuth.service.EmailService;
import site.melvitro.lywqPluginAuth.service.LywqPluginAuthLogService;
import site.melvitro.lywqPluginAuth.service.LywqPluginAuthService;
import site.melvitro.lywqPluginAuth.service.LywqPluginService;
import site.melvitro.lywqPluginAuth.service.PermanentAuthCodeService;
import site.melvitro.lywqPluginAuth.service.PermanentAuthUserService;
import site.melvitro.lywqPluginAuth.service.UserService;
import site.melvitro.lywqPluginAuth.utils.PermanentAuthCodeUtil;
import site.melvitro.lywqPluginAuth.utils.PluginCacheManager;
import site.melvitro.lywqPluginAuth.vo.AuthUsersVO;
import site.melvitro.lywqPluginAuth.vo.LywqPluginAuthLogVO;
import site.melvitro.lywqPluginAuth.vo.LywqPluginVO;
import site.melvitro.lywqPluginAuth.vo.OptionVO;
import site.melvitro.lywqPluginAuth.vo.ResultsVO;

/**
 * <p>
 * 提供与 Lywq 插件授权相关的服务实现类。
 * </p>
 * <p>
 * 包括处理授权请求、查询插件信息、生成授权码等操作。
 * </p>
 */
@Service
public class LywqPluginAuthServiceImpl implements LywqPluginAuthService {

    /**
     * Only the scheduled cleanup writes to this logger; the code-generation paths print to
     * standard output and error instead.
     */
    private static final Logger log = LoggerFactory.getLogger(LywqPluginAuthServiceImpl.class);

    /**
     * 用户服务，用于处理用户相关的业务逻辑。
     */
    private final UserService userService;

    /**
     * Lywq 插件服务，用于处理插件相关的业务逻辑。
     */
    private final LywqPluginService lywqPluginService;

    /**
     * Lywq 插件授权日志服务，用于处理插件授权记录相关的业务逻辑。
     */
    private final LywqPluginAuthLogService lywqPluginAuthLogService;

    /**
     * 永久授权用户服务，用于处理永久授权用户相关的业务逻辑。
     */
    private final PermanentAuthUserService permanentAuthUserService;

    /**
     * 永久授权码服务，用于处理永久授权码相关的业务逻辑。
     */
    private final PermanentAuthCodeService permanentAuthCodeService;

    /**
     * 邮件服务，用于发送邮件通知。
     */
    private final EmailService emailService;

    /**
     * 外部 URL 提供者，用于获取外部链接配置。
     */
    private final ExternalUrlSupplier externalUrl;

    /**
     * 插件缓存管理器，用于管理插件配置的缓存。
     */
    private final PluginCacheManager pluginCacheManager;

    /**
     * 永久授权码工具类，用于处理永久授权码的生成和验证。
     */
    private final PermanentAuthCodeUtil permanentAuthCodeUtil;

    /**
     * Lywq 插件授权日志生成名称前缀。
     */
    private static final String LYWQ_PLUGIN_AUTH_LOG_GENERATE_NAME = "lywq-plugin-auth-log-";

    /**
     * 免费金额的字符串表示。
     */
    private static final String FREE_AMOUNT = "0.0";

    /**
     * 临时免费金额的字符串表示。
     */
    private static final String TEMPORARY_FREE_AMOUNT = "9999";

    /**
     * <p>
     * 构造函数，初始化各个服务类的依赖。
     * </p>
     *
     * @param userService               用户服务。
     * @param lywqPluginService         Lywq 插件服务。
     * @param lywqPluginAuthLogService  Lywq 插件授权日志服务。
     * @param permanentAuthUserService  永久授权用户服务。
     * @param permanentAuthCodeService  永久授权码服务。
     * @param emailService              邮件服务。
     * @param externalUrl               外部 URL 提供者。
     * @param pluginCacheManager        插件缓存管理器。
     * @param permanentAuthCodeUtil     永久授权码工具类。
     */
    public LywqPluginAuthServiceImpl(UserService userService, LywqPluginService lywqPluginService, LywqPluginAuthLogService lywqPluginAuthLogService, PermanentAuthUserService permanentAuthUserService, PermanentAuthCodeService permanentAuthCodeService, EmailService emailService, ExternalUrlSupplier externalUrl, PluginCacheManager pluginCacheManager, PermanentAuthCodeUtil permanentAuthCodeUtil) {
        // Every collaborator arrives through the constructor and is kept in a final field, so the
        // service itself holds no per-request state; each handler builds its own query object from
        // the exchange.
        this.userService = userService;
        this.lywqPluginService = lywqPluginService;
        this.lywqPluginAuthLogService = lywqPluginAuthLogService;
        this.permanentAuthUserService = permanentAuthUserService;
        this.permanentAuthCodeService = permanentAuthCodeService;
        this.emailService = emailService;
        this.externalUrl = externalUrl;
        this.pluginCacheManager = pluginCacheManager;
        this.permanentAuthCodeUtil = permanentAuthCodeUtil;
    }

    /**
     * <p>
     * 根据插件查询授权日志。
     * </p>
     *
     * @param request 服务器请求对象，用于获取查询参数。
     * @return 包含插件授权日志列表的服务器响应。
     */
    @Override
    public Mono<ServerResponse> listLywqPluginAuthLogByLywqPlugin(ServerRequest request) {
        // The query object parses its filters from the request. It is passed on unchanged, so the
        // response body is the log service's ListResult exactly as returned.
        LywqPluginAuthLogQuery lywqPluginAuthLogQuery = new LywqPluginAuthLogQuery(request.exchange());
        return listLywqPluginAuthLogByQuery(lywqPluginAuthLogQuery)
                .flatMap(lywqPluginAuthLogs -> ServerResponse.ok().bodyValue(lywqPluginAuthLogs));
    }

    /**
     * <p>
     * 查询所有插件及其授权记录。
     * </p>
     *
     * @param request 服务器请求对象。
     * @return 包含插件及其授权记录列表的服务器响应。
     */
    @Override
    public Mono<ServerResponse> listLywqPluginByHas(ServerRequest request) {
        // groupBy emits one entry per plugin plus one extra ungrouped entry, and all of them are
        // gathered into a single list before the body is written.
        return groupBy()
                .collectList()
                .flatMap(lywqPluginVos -> ServerResponse
                        .ok()
                        .bodyValue(lywqPluginVos));
    }

    /**
     * <p>
     * 根据条件查询授权用户。
     * </p>
     *
     * @param request 服务器请求对象，用于获取查询参数。
     * @return 包含授权用户列表的服务器响应。
     */
    @Override
    public Mono<ServerResponse> authUsers(ServerRequest request) {
        LywqPluginAuthLogQuery lywqPluginAuthLogQuery = new LywqPluginAuthLogQuery(request.exchange());
        // Only the authUser filter from the query is used here; the rest of the query's fields are
        // ignored on this path.
        String authUser = lywqPluginAuthLogQuery.getAuthUser();
        // A user with several records yields one AuthUsersVO per record, which is why distinct()
        // runs before the list is collected.
        return authUsers(authUser)
                .distinct()
                .collectList()
                .flatMap(authUsersVos -> ServerResponse
                        .ok()
                        .bodyValue(authUsersVos));
    }

    /**
     * <p>
     * 查询永久授权用户信息。
     * </p>
     *
     * @param request 服务器请求对象，用于获取查询参数。
     * @return 包含永久授权用户列表的服务器响应。
     */
    @Override
    public Mono<ServerResponse> listPermanentAuthUser(ServerRequest request) {
        PermanentAuthUserQuery query = new PermanentAuthUserQuery(request.exchange());
        // Filtering and paging are left to the permanent user service; this handler only wraps its
        // result in a 200 response.
        return permanentAuthUserService
                .listPermanentAuthUserByQuery(query)
                .flatMap(permanentAuthUsers -> ServerResponse.ok().bodyValue(permanentAuthUsers));
    }

    /**
     * <p>
     * 查询永久授权码。
     * </p>
     *
     * @param request 服务器请求对象，用于获取查询参数。
     * @return 包含永久授权码列表的服务器响应。
     */
    @Override
    public Mono<ServerResponse> listPermanentAuthCode(ServerRequest request) {
        PermanentAuthCodeQuery query = new PermanentAuthCodeQuery(request.exchange());
        // As with permanent users, the query goes to the code service as is and its result becomes
        // the response body.
        return permanentAuthCodeService
                .listPermanentAuthCodeByQuery(query)
                .flatMap(permanentAuthCodes -> ServerResponse.ok().bodyValue(permanentAuthCodes));
    }

    /**
     * <p>
     * 创建永久授权码。
     * </p>
     *
     * @param request 服务器请求对象，用于获取请求参数。
     * @return 包含操作结果的服务器响应。
     */
    @Override
    public Mono<ServerResponse> createPermanentAuthCode(ServerRequest request) {
        PermanentAuthCodeQuery pendingAuthCodeQuery = new PermanentAuthCodeQuery(request.exchange());
        // All three values come from query parameters, not the body, and each must be non-blank
        // before anything is generated.
        String pluginKey = pendingAuthCodeQuery.getPluginKey();
        String count = pendingAuthCodeQuery.getCount();
        String channel = pendingAuthCodeQuery.getChannel();
        if (StringUtils.isBlank(pluginKey) || StringUtils.isBlank(channel) || StringUtils.isBlank(count)) {
            return ServerResponse.ok().bodyValue(ResultsVO.failure("请求异常！"));
        }
        // The count is parsed only here, so a non-numeric value makes parseInt throw
        // NumberFormatException instead of returning a failure result. The size limit is checked
        // inside generatePermanentAuthCode.
        return generatePermanentAuthCode(pluginKey, channel, Integer.parseInt(count));
    }

    /**
     * <p>
     * 为用户创建永久授权码。
     * </p>
     *
     * @param request 服务器请求对象，用于获取请求体。
     * @return 包含操作结果的服务器响应。
     */
    @Override
    public Mono<ServerResponse> createPermanentAuthCodeForUser(ServerRequest request) {
        // The body is bound to PermanentAuthCode. An empty body gives an empty Mono, so the
        // flatMap never runs and no response value is produced.
        return request.bodyToMono(PermanentAuthCode.class)
                .flatMap(permanentAuthCode -> {
                    String pluginKey = permanentAuthCode.getPluginKey();
                    String channel = permanentAuthCode.getChannel();
                    String authUser = permanentAuthCode.getAuthUser();
                    // Unlike the bulk path, a user name is required here because the code is tied
                    // to that user.
                    if (StringUtils.isBlank(pluginKey) || StringUtils.isBlank(channel) || StringUtils.isBlank(authUser)) {
                        return ServerResponse.ok().bodyValue(ResultsVO.failure("请求异常！"));
                    }
                    // This path waits for the single generation result and reports success or
                    // failure from it, whereas the bulk path answers before generation finishes.
                    return generatePermanentAuthCodeForUser(pluginKey, channel, authUser);
                });
    }

    /**
     * <p>
     * 查询所有插件的选项列表。
     * </p>
     *
     * @param request 服务器请求对象，用于获取查询参数。
     * @return 包含插件选项列表的服务器响应。
     */
    @Override
    public Mono<ServerResponse> lywqPlugins(ServerRequest request) {
        LywqPluginAuthLogQuery lywqPluginAuthLogQuery = new LywqPluginAuthLogQuery(request.exchange());
        // The options list covers all plugins; distinct() drops repeated OptionVO entries before
        // collecting.
        String pluginKey = lywqPluginAuthLogQuery.getPluginKey();
        return lywqPlugins(pluginKey)
                .distinct()
                .collectList()
                .flatMap(lywqPlugins -> ServerResponse
                        .ok()
                        .bodyValue(lywqPlugins));
    }

    /**
     * <p>
     * 获取插件授权的用户，并发送邮件通知。
     * </p>
     *
     * @param request 服务器请求对象，包含通知标题和通知内容。
     * @return 包含通知操作结果的服务器响应。
     */
    @Override
    public Mono<ServerResponse> notifyUser(ServerRequest request) {
        // Title and content come from the JSON body, while the plugin key comes from the query
        // string of the same request, so a caller must supply both.
        return request
                .bodyToMono(NoticeQuery.class)
                .flatMap(noticeQuery -> {
                    // A fresh log query is built from the exchange so that the plugin key and any
                    // other filters in the URL decide which records are notified.
                    LywqPluginAuthLogQuery lywqPluginAuthLogQuery = new LywqPluginAuthLogQuery(request.exchange());
                    if (StringUtils.isBlank(lywqPluginAuthLogQuery.getPluginKey())
                            || StringUtils.isBlank(noticeQuery.getNoticeTitle())
                            || StringUtils.isBlank(noticeQuery.getNoticeContent())
                    ) {
                        return ServerResponse.ok().bodyValue(ResultsVO.failure("请求异常！"));
                    }
                    return listLywqPluginAuthLogByQuery(lywqPluginAuthLogQuery)
                            .flatMap(lywqPluginAuthLogs -> {
                                // When no record matches the query, a failure result is returned
                                // and no mail is sent.
                                if (ObjectUtil.isEmpty(lywqPluginAuthLogs)) {
                                    return ServerResponse.ok().bodyValue(ResultsVO.failure("未查询到需要通知的用户！"));
                                }
                                // User names are taken from the returned ListResult and
                                // deduplicated, so a user holding several domains for the same
                                // plugin gets only one mail.
                                List<String> userNames = lywqPluginAuthLogs.get().map(lywqPluginAuthLog -> lywqPluginAuthLog.getSpec().getAuthUser()).distinct().collect(
                                        Collectors.toList());
                                // The user service turns the name list into email addresses; users
                                // without a match are simply absent from the result.
                                return userService.listEmailByUserNames(userNames).flatMap(userEmails -> {
                                    userEmails.forEach(userEmail -> {
                                        // Each mail is subscribed to separately and not awaited.
                                        // The success response goes out at once, and a failed send
                                        // does not change it.
                                        emailService.sendEmail(userEmail, noticeQuery.getNoticeTitle(), noticeQuery.getNoticeContent()).subscribe();
                                    });
                                    return ServerResponse.ok().bodyValue(ResultsVO.success("邮件通知成功！"));
                                });
                            });
                });
    }

    /**
     * <p>
     * 查询授权渠道信息。
     * </p>
     *
     * @param request 服务器请求对象。
     * @return 包含授权渠道信息的服务器响应。
     */
    @Override
    public Mono<ServerResponse> channels(ServerRequest request) {
        // Channel options are read from the cached config on every call and returned unchanged,
        // with no filtering.
        LywqPluginAuthConfig config = pluginCacheManager.getConfig(LywqPluginAuthConfig.class);
        List<OptionVO> channels = config.getChannels();
        return ServerResponse.ok().bodyValue(channels);
    }

    /**
     * <p>
     * 获取当前用户的授权记录。
     * </p>
     *
     * @param request 服务器请求对象。
     * @return 包含当前用户授权记录的服务器响应。
     */
    @Override
    public Mono<ServerResponse> listLywqPluginAuthLogByUser(ServerRequest request) {
        LywqPluginAuthLogQuery lywqPluginAuthLogQuery = new LywqPluginAuthLogQuery(request.exchange());
        // If there is no security context, getContextUser completes empty and this handler
        // produces no response value.
        return getContextUser().flatMap(userName -> {
            // The signed-in name is written into the query's currentUser field, so the log service
            // gets the caller's identity instead of anything taken from the request.
            lywqPluginAuthLogQuery.currentUser = userName;
            return listLywqPluginAuthLogByQuery(lywqPluginAuthLogQuery)
                    .flatMap(lywqPluginAuthLogs -> ServerResponse.ok().bodyValue(lywqPluginAuthLogs));
        });
    }

    /**
     * <p>
     * 删除授权记录。
     * </p>
     *
     * @param request 服务器请求对象，包含要删除的授权记录名称。
     * @return 包含删除操作结果的服务器响应。
     */
    @Override
    public Mono<ServerResponse> deleteAuth(ServerRequest request) {
        LywqPluginAuthLogQuery lywqPluginAuthLogQuery = new LywqPluginAuthLogQuery(request.exchange());
        // name is the record's metadata name, the same value createAuth builds from key, domain
        // and user.
        String name = lywqPluginAuthLogQuery.getName();
        if (StringUtils.isBlank(name)) {
            // This handler and autoAuth reply with 400 and a plain string, while most other
            // handlers reply with 200 and a ResultsVO.
            return ServerResponse.badRequest().bodyValue("请求异常！");
        }
        // Ownership is checked only after the record is loaded; see deleteAuthWithPluginAndUser.
        return getContextUser()
                .flatMap(userName -> deleteAuthWithPluginAndUser(name, userName));
    }

    /**
     * <p>
     * 验证授权码并授权。
     * </p>
     *
     * @param request 服务器请求对象，包含授权信息。
     * @return 包含授权操作结果的服务器响应。
     */
    @Override
    public Mono<ServerResponse> autoAuth(ServerRequest request) {
        LywqPluginAuthLogQuery lywqPluginAuthLogQuery = new LywqPluginAuthLogQuery(request.exchange());
        String name = lywqPluginAuthLogQuery.getName();
        String authValidationCode = lywqPluginAuthLogQuery.getAuthValidationCode();

        // Both the record name and the code must be present; which check applies to the code is
        // decided later from the plugin's price.
        if (StringUtils.isBlank(name) || StringUtils.isBlank(authValidationCode)) {
            return ServerResponse.badRequest().bodyValue("请求异常！");
        }

        // The code is validated against the stored record only; no user identity from the security
        // context is involved on this path.
        return autoAuthWithAuthCode(name, authValidationCode);
    }

    /**
     * <p>
     * 为当前用户授权插件。
     * </p>
     *
     * @param request 服务器请求对象，包含插件 Key 和授权域名。
     * @return 包含授权操作结果的服务器响应。
     */
    @Override
    public Mono<ServerResponse> authForUser(ServerRequest request) {
        LywqPluginAuthLogQuery lywqPluginAuthLogQuery = new LywqPluginAuthLogQuery(request.exchange());
        String pluginKey = lywqPluginAuthLogQuery.getPluginKey();
        String authDomain = lywqPluginAuthLogQuery.getAuthDomain();
        // The user comes from the security context, so only the plugin key and domain are required
        // as parameters.
        if (StringUtils.isBlank(pluginKey) || StringUtils.isBlank(authDomain)) {
            return ServerResponse.ok().bodyValue(ResultsVO.failure("请求异常！"));
        }
        return getContextUser()
                .flatMap(userName -> authWithUser(pluginKey, urlToDomain(authDomain), userName));
    }

    /**
     * <p>
     * 获取免费授权码的获取地址。
     * </p>
     *
     * @param request 服务器请求对象。
     * @return 包含免费授权码获取地址的服务器响应。
     */
    @Override
    public Mono<ServerResponse> freeAuthCodeUrl(ServerRequest request) {
        LywqPluginAuthConfig config = pluginCacheManager.getConfig(LywqPluginAuthConfig.class);
        String freeAuthCodeUrl = config.getFreeAuthCodeUrl();
        // The URL is read from the cached config each time and returned as the data part of a
        // success result.
        return ServerResponse.ok().bodyValue(ResultsVO.success("免费授权码获取地址！", freeAuthCodeUrl));
    }

    /**
     * <p>
     * 验证插件授权信息。
     * </p>
     *
     * @param request 服务器请求对象，包含授权信息。
     * @return 包含验证结果的服务器响应。
     */
    @Override
    public Mono<ServerResponse> checkAuth(ServerRequest request) {
        LywqPluginAuthLogQuery lywqPluginAuthLogQuery = new LywqPluginAuthLogQuery(request.exchange());
        String pluginKey = lywqPluginAuthLogQuery.getPluginKey();
        String authDomain = lywqPluginAuthLogQuery.getAuthDomain();
        // The license is optional. A blank one leads checkAuth to issue a new license when the
        // grant is active, while a non-blank one is compared with the stored value.
        String license = lywqPluginAuthLogQuery.getLicense();
        if (StringUtils.isBlank(pluginKey) || StringUtils.isBlank(authDomain)) {
            return ServerResponse.ok().bodyValue(ResultsVO.failure("请求异常！"));
        }
        // The plugin key is passed raw, but the domain goes through urlToDomain first, so a scheme
        // or path in the request does not affect matching.
        return checkAuth(pluginKey, urlToDomain(authDomain), license);
    }

    /**
     * <p>
     * 检查用户是否已注册并存在。
     * </p>
     *
     * @param request 服务器请求对象，包含用户信息。
     * @return 包含用户验证结果的服务器响应。
     */
    @Override
    public Mono<ServerResponse> checkUser(ServerRequest request) {
        LywqPluginAuthLogQuery lywqPluginAuthLogQuery = new LywqPluginAuthLogQuery(request.exchange());
        String authUser = lywqPluginAuthLogQuery.getAuthUser();
        if (StringUtils.isBlank(authUser)) {
            return ServerResponse.ok().bodyValue(ResultsVO.failure("请求异常！"));
        }
        // Answers whether a user by that exact name exists; both outcomes are sent as 200 results.
        return checkUser(authUser);
    }

    /**
     * <p>
     * 根据域名获取授权用户。
     * </p>
     *
     * @param request 服务器请求对象，包含授权域名。
     * @return 包含授权用户信息的服务器响应。
     */
    @Override
    public Mono<ServerResponse> authUser(ServerRequest request) {
        LywqPluginAuthLogQuery lywqPluginAuthLogQuery = new LywqPluginAuthLogQuery(request.exchange());
        String authDomain = lywqPluginAuthLogQuery.getAuthDomain();
        if (StringUtils.isBlank(authDomain)) {
            return ServerResponse.ok().bodyValue(ResultsVO.failure("请求异常！"));
        }
        // Only the domain is required; the answer is the user on the first matching record in
        // sorted order.
        return getAuthUserByDomain(urlToDomain(authDomain));
    }

    /**
     * <p>
     * 授权用户的插件。
     * </p>
     *
     * @param request 服务器请求对象，包含授权信息。
     * @return 包含授权操作结果的服务器响应。
     */
    @Override
    public Mono<ServerResponse> auth(ServerRequest request) {
        LywqPluginAuthLogQuery lywqPluginAuthLogQuery = new LywqPluginAuthLogQuery(request.exchange());
        String pluginKey = lywqPluginAuthLogQuery.getPluginKey();
        String authDomain = lywqPluginAuthLogQuery.getAuthDomain();
        String authUser = lywqPluginAuthLogQuery.getAuthUser();
        // Same flow as authForUser, except the user name comes from a request parameter instead of
        // the security context.
        if (StringUtils.isBlank(pluginKey) || StringUtils.isBlank(authDomain) || StringUtils.isBlank(authUser)) {
            return ServerResponse.ok().bodyValue(ResultsVO.failure("请求异常！"));
        }
        return authWithUser(pluginKey, urlToDomain(authDomain), authUser);
    }

    /**
     * <p>
     * 根据插件标识获取插件信息。
     * </p>
     *
     * @param request 服务器请求对象，包含插件标识。
     * @return 包含插件信息的服务器响应。
     */
    @Override
    public Mono<ServerResponse> pluginInfo(ServerRequest request) {
        LywqPluginAuthLogQuery lywqPluginAuthLogQuery = new LywqPluginAuthLogQuery(request.exchange());
        String pluginKey = lywqPluginAuthLogQuery.getPluginKey();
        if (StringUtils.isBlank(pluginKey)) {
            return ServerResponse.ok().bodyValue(ResultsVO.failure("请求异常！"));
        }
        // The lookup is by plugin key via the plugin service; a missing plugin becomes a failure
        // result, not an error status.
        return pluginInfo(pluginKey);
    }

    /**
     * <p>
     * 生成授权码。
     * </p>
     *
     * @param request 服务器请求对象。
     * @return 包含生成的授权码的服务器响应。
     */
    @Override
    public Mono<ServerResponse> generateAuthCode(ServerRequest request) {
        // The code comes entirely from PermanentAuthCodeUtil; this handler only wraps it in a
        // success result.
        return permanentAuthCodeUtil
                .generateAuthCode()
                .flatMap(authCode -> ServerResponse.ok().bodyValue(ResultsVO.success("授权码生成成功，有效期为5分钟！", authCode)));
    }

    /**
     * <p>
     * 获取永久授权码。
     * </p>
     *
     * @param request 服务器请求对象，包含获取授权码的参数。
     * @return 包含永久授权码的服务器响应。
     */
    @Override
    public Mono<ServerResponse> getPermanentAuthCode(ServerRequest request) {
        // This route goes through the access-secret check in generatePermanentAuthCodeAndReturn,
        // unlike createPermanentAuthCode, which has no secret check.
        return generatePermanentAuthCodeAndReturn(request);
    }

    /**
     * <p>
     * 定时任务，清理到期的授权记录。
     * </p>
     */
    @Async
    @Override
    public void clearExpiredAuth() {
        log.info("执行定时清理授权任务");
        // Only records whose status is exactly "1" are candidates; records already at "0" are
        // never touched again.
        Predicate<LywqPluginAuthLog> authStatusPredicate = lywqPluginAuthLog ->
                CharSequenceUtil.equals("1", lywqPluginAuthLog.getSpec().getAuthStatus());
        // A granted record with no expire time counts as expired, so it is reset to "0" on the
        // next run.
        Predicate<LywqPluginAuthLog> expireTimePredicate = lywqPluginAuthLog -> {
            if (StringUtils.isBlank(lywqPluginAuthLog.getSpec().getExpireTime())) {
                return true;
            }
            // The current time goes through DateUtil's string form and back, so the comparison has
            // one-second precision.
            DateTime dateTime = DateUtil.parseDateTime(DateUtil.now());
            DateTime expireDate = DateUtil.parse(lywqPluginAuthLog.getSpec().getExpireTime());
            // The comparison is strict: a record whose expiry equals the current second is left
            // alone until a later run.
            return DateUtil.compare(dateTime, expireDate) > 0;
        };
        Predicate<LywqPluginAuthLog> predicate = authStatusPredicate.and(expireTimePredicate);
        // The pipeline is started with subscribe() and not returned, so the @Async method ends as
        // soon as the work is scheduled. flatMap lets updates and mails for different records run
        // at the same time.
        listAll(predicate)
                .flatMap(lywqPluginAuthLog -> {
                    // The record is changed in place and then saved. The reminder mail is built
                    // from the saved copy that update returns.
                    lywqPluginAuthLog.getSpec().setAuthStatus("0");
                    return lywqPluginAuthLogService
                            .update(lywqPluginAuthLog)
                            .flatMap(lywqPluginAuthLogNew -> {
                                // 为授权用户发送提醒邮件
                                String authUser = lywqPluginAuthLogNew.getSpec().getAuthUser();
                                // A mail is sent only if a user with that name is found. The
                                // status change is saved either way.
                                return userService.findByName(authUser)
                                        .flatMap(user -> emailService.sendEmail(user.getSpec().getEmail(), "插件授权已过期", getNoticeMailHtml(lywqPluginAuthLogNew)));
                            });
                }).subscribe();
    }

    /**
     * <p>
     * 根据查询条件获取插件的授权日志。
     * </p>
     *
     * @param query 查询条件，包含插件标识、授权用户等信息。
     * @return 包含插件授权日志的列表。
     */
    private Mono<ListResult<LywqPluginAuthLog>> listLywqPluginAuthLogByQuery(LywqPluginAuthLogQuery query) {
        // Every log listing that takes a query object passes through this one method to the log
        // service.
        return lywqPluginAuthLogService.listByQuery(query);
    }

    /**
     * <p>
     * 获取分组后的插件授权信息。
     * </p>
     *
     * @return 返回按插件分组后的授权信息列表。
     */
    private Flux<LywqPluginVO> groupBy() {
        // This Flux is subscribed once per plugin entry and once more for the ungrouped entry,
        // because every filter(...).collectList() below subscribes to it again.
        Flux<LywqPluginAuthLog> lywqPluginAuthLogFlux = listAll(null);
        // concatMap keeps plugins in defaultGroupComparator order. The ungrouped entry, holding
        // logs with a blank plugin key, is joined with mergeWith rather than concat, so the
        // comparator does not fix its place in the output.
        return listAllLywqPlugin()
                .concatMap(lywqPlugin -> {
                    // A log belongs to a plugin when its pluginKey equals the plugin's metadata
                    // name. collectList emits a list even when nothing matches, so every plugin
                    // appears, possibly with an empty log list.
                    return lywqPluginAuthLogFlux.filter(lywqPluginAuthLog -> StringUtils.equals(lywqPluginAuthLog.getSpec().getPluginKey(), lywqPlugin.getMetadata().getName()))
                            .map(LywqPluginAuthLogVO::from).collectList().map(lywqPlugin::withLywqPluginAuthLogs).defaultIfEmpty(lywqPlugin);
                })
                .mergeWith(Mono.defer(() -> ungrouped().map(LywqPluginVO::from)
                        .flatMap(
                                lywqPlugin -> lywqPluginAuthLogFlux.filter(
                                                lywqPluginAuthLog -> StringUtils.isBlank(lywqPluginAuthLog.getSpec().getPluginKey()))
                                        .map(LywqPluginAuthLogVO::from)
                                        .collectList()
                                        .map(lywqPlugin::withLywqPluginAuthLogs)
                                        .defaultIfEmpty(lywqPlugin)
                        )
                ));
    }

    /**
     * <p>
     * 根据用户名查询授权记录。
     * </p>
     *
     * @param userName 用户名。
     * @return 包含查询结果的流式对象。
     */
    private Flux<LywqPluginAuthLogVO> listByUser(String userName) {
        Predicate<LywqPluginAuthLog> authUserPredicate = lywqPluginAuthLog -> {
            // A blank user name disables the filter, so authUsers with no authUser parameter lists
            // users from every record.
            if (StringUtils.isBlank(userName)) {
                return true;
            }
            // This is a substring test: "bo" matches records for "bob" as well as "abot".
            return lywqPluginAuthLog.getSpec().getAuthUser().contains(userName);
        };
        return listAll(authUserPredicate)
                .map(LywqPluginAuthLogVO::from);
    }

    /**
     * <p>
     * 检查用户是否存在。
     * </p>
     *
     * @param authUser 授权用户名。
     * @return 包含检查结果的服务器响应。
     */
    private Mono<ServerResponse> checkUser(String authUser) {
        // A user found by exact name maps to success; an empty lookup falls through to
        // switchIfEmpty and maps to failure.
        return userService
                .findByName(authUser)
                .flatMap(user -> ServerResponse.ok().bodyValue(ResultsVO.success("用户存在！")))
                .switchIfEmpty(ServerResponse.ok().bodyValue(ResultsVO.failure("用户不存在！")));
    }

    /**
     * <p>
     * 根据域名获取授权的用户信息。
     * </p>
     *
     * @param authDomain 授权的域名。
     * @return 包含授权用户信息的服务器响应。
     */
    private Mono<ServerResponse> getAuthUserByDomain(String authDomain) {
        Predicate<LywqPluginAuthLog> authDomainPredicate = lywqPluginAuthLog -> {
            if (StringUtils.isBlank(authDomain)) {
                return true;
            }
            // Domains are compared with exact equality here, whereas checkAuth uses a substring
            // test.
            return lywqPluginAuthLog.getSpec().getAuthDomain().equals(authDomain);
        };

        // Records come back in defaultComparator order, so when several users have registered the
        // same domain, the user on the first record is the one returned.
        return lywqPluginAuthLogService.listAll(authDomainPredicate, defaultComparator()).collectList().flatMap(lywqPluginAuthLogs -> {
            if (!lywqPluginAuthLogs.isEmpty()) {
                LywqPluginAuthLog lywqPluginAuthLog = lywqPluginAuthLogs.get(0);
                return ServerResponse.ok().bodyValue(ResultsVO.success("查询到注册用户！", lywqPluginAuthLog.getSpec().getAuthUser()));
            }
            return ServerResponse.ok().bodyValue(ResultsVO.failure("未查询到注册用户！"));
        });
    }

    /**
     * <p>
     * 验证插件授权信息。
     * </p>
     *
     * @param pluginKey 插件标识。
     * @param authDomain 授权的域名。
     * @param license 授权的许可证。
     * @return 包含授权信息验证结果的服务器响应。
     */
    private Mono<ServerResponse> checkAuth(String pluginKey, String authDomain, String license) {
        Predicate<LywqPluginAuthLog> pluginKeyPredicate = lywqPluginAuthLog -> {
            if (StringUtils.isBlank(pluginKey)) {
                return true;
            }
            // Substring match: a key "p" also matches records for "p-pro", and the first match in
            // sorted order decides the result.
            return lywqPluginAuthLog.getSpec().getPluginKey().contains(pluginKey);
        };
        Predicate<LywqPluginAuthLog> authDomainPredicate = lywqPluginAuthLog -> {
            if (StringUtils.isBlank(authDomain)) {
                return true;
            }
            // The domain is also matched as a substring, so "host" matches a record stored as
            // "sub.host".
            return lywqPluginAuthLog.getSpec().getAuthDomain().contains(authDomain);
        };
        // Both conditions must hold. The callers reject blank keys and domains, so the
        // blank-means-everything branches do not apply on these paths.
        Predicate<LywqPluginAuthLog> predicate = pluginKeyPredicate.and(authDomainPredicate);

        // 创建一个用于返回 LywqPluginAuthLog 的 Flux
        Flux<LywqPluginAuthLog> lywqPluginAuthLogFlux = listAll(predicate);
        if (lywqPluginAuthLogFlux == null) {
            return ServerResponse.ok().bodyValue(ResultsVO.failure("未查询到授权！"));
        }
        return lywqPluginAuthLogFlux
                .collectList()
                .flatMap(lywqPluginAuthLogs -> {
                    // An empty match list gives the same "未查询到授权！" failure.
                    if (lywqPluginAuthLogs.isEmpty()) {
                        return ServerResponse.ok().bodyValue(ResultsVO.failure("未查询到授权！"));
                    }
                    // Only the first record in sorted order is examined, even when several records
                    // match.
                    LywqPluginAuthLog lywqPluginAuthLog = lywqPluginAuthLogs.get(0);
                    // A supplied license is compared only when the grant is active. With a license
                    // but status other than "1", control falls to the else branch and ends in the
                    // not-authorised failure.
                    if (StringUtils.isNoneBlank(license) && StringUtils.equals(lywqPluginAuthLog.getSpec().getAuthStatus(), "1")) {
                        if (!StringUtils.equals(lywqPluginAuthLog.getSpec().getLicense(), license)) {
                            return ServerResponse.ok().bodyValue(ResultsVO.failure("插件授权校验失败！"));
                        } else {
                            return ServerResponse.ok().bodyValue(ResultsVO.success("插件授权校验成功！", lywqPluginAuthLog.getSpec().getLicense()));
                        }
                    } else {
                        // With no license supplied and an active grant, a new license is created
                        // and stored on every call. After that, any license handed out earlier no
                        // longer matches.
                        if (StringUtils.equals(lywqPluginAuthLog.getSpec().getAuthStatus(), "1")) {
                            // createLicense encrypts the domain and key with a freshly generated
                            // AES key on each call, so identical inputs give a different license
                            // every time. A license can therefore only be checked by comparing it
                            // with the stored value. The domain used here is the request's
                            // normalised domain, not the one on the record.
                            String newLicense = createLicense(authDomain, pluginKey);
                            lywqPluginAuthLog.getSpec().setLicense(newLicense);
                            return lywqPluginAuthLogService
                                    .update(lywqPluginAuthLog)
                                    .flatMap(lywqPluginAuthLogNew ->
                                            ServerResponse.ok().bodyValue(ResultsVO.success("插件授权校验成功！", lywqPluginAuthLog.getSpec().getLicense())
                                            ));
                        } else {
                            // Any status other than "1", including blank, ends here with the
                            // plugin key of the first matched record in the message.
                            return ServerResponse.ok().bodyValue(ResultsVO.failure("【" + lywqPluginAuthLog.getSpec().getPluginKey() + "】插件未授权！"));
                        }
                    }
                });
    }

    /**
     * <p>
     * 创建新的插件授权记录。
     * </p>
     *
     * @param pluginKey 插件标识。
     * @param authDomain 授权的域名。
     * @param authUser 授权用户的标识。
     * @return 包含授权记录创建结果的服务器响应。
     */
    public Mono<ServerResponse> createAuth(String pluginKey, String authDomain, String authUser) {
        // The record starts as a pending request with status "0" and priority 0. It is upgraded
        // below only when the user is on the permanent list for this plugin.
        LywqPluginAuthLog lywqPluginAuthLog = new LywqPluginAuthLog();
        lywqPluginAuthLog.setMetadata(new Metadata());
        lywqPluginAuthLog.getMetadata().setCreationTimestamp(Instant.now());
        lywqPluginAuthLog.getMetadata().setGenerateName(LYWQ_PLUGIN_AUTH_LOG_GENERATE_NAME);
        // The name encodes key, domain and user, for example key "p1", domain "host" and user
        // "bob" give "lywq-plugin-auth-log-p1-host-bob". Repeating the same triple therefore hits
        // the existence check below.
        lywqPluginAuthLog.getMetadata().setName(LYWQ_PLUGIN_AUTH_LOG_GENERATE_NAME + pluginKey + "-" + authDomain + "-" + authUser);
        lywqPluginAuthLog.setSpec(new LywqPluginAuthLog.LywqPluginAuthLogSpec());
        lywqPluginAuthLog.getSpec().setPluginKey(pluginKey);
        lywqPluginAuthLog.getSpec().setAuthDomain(authDomain);
        lywqPluginAuthLog.getSpec().setAuthUser(authUser);
        lywqPluginAuthLog.getSpec().setAuthStatus("0");
        lywqPluginAuthLog.getSpec().setPriority(0);
        // The permanent-user lookup decides between an immediate grant and a pending request;
        // either way the same record object is passed on.
        return checkPermanentAuthorization(pluginKey, authUser).flatMap(isPermanentAuthorization -> {
                    if (Boolean.TRUE.equals(isPermanentAuthorization)) {
                        // Permanent users are granted at once, with a license, an authorisation
                        // time and a fixed expiry, so they skip manual review.
                        lywqPluginAuthLog.getSpec().setAuthStatus("1");

                        // 创建授权码
                        lywqPluginAuthLog.getSpec().setLicense(createLicense(authDomain, pluginKey));
                        // 设置授权时间与过期时间
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");
                        // The authorisation time is the server's local time, formatted to minutes
                        // in the same pattern as the expiry.
                        LocalDateTime now = LocalDateTime.now();
                        String authTime = now.format(formatter);
                        // The expiry is parsed from PermanentAuthCodeUtil.PERMANENT_AUTH_TIME and
                        // reformatted. getMailHtml shows a permanent label for expiries that start
                        // with "2099".
                        String expireTime = DateUtil.parseLocalDateTime(PermanentAuthCodeUtil.PERMANENT_AUTH_TIME).format(formatter);
                        lywqPluginAuthLog.getSpec().setAuthTime(authTime);
                        lywqPluginAuthLog.getSpec().setExpireTime(expireTime);
                    }
                    return Mono.just(lywqPluginAuthLog);
                }).
                flatMap(lywqPluginAuthLogNew -> {
                    // If a record with this name already exists, a success message is returned and
                    // nothing is created or changed, even when this call would have granted
                    // permanent status.
                    return lywqPluginAuthLogService
                            .findByName(lywqPluginAuthLog.getMetadata().getName())
                            .flatMap(lywqPluginAuthLogHas -> ServerResponse.ok().bodyValue(ResultsVO.success("授权记录已存在！")))
                            .switchIfEmpty(lywqPluginAuthLogService.create(lywqPluginAuthLog)
                                    .flatMap(res -> {
                                        // The message depends on the status chosen above: "1"
                                        // reports a permanent grant, "0" reports that the request
                                        // awaits review.
                                        if (CharSequenceUtil.equals(lywqPluginAuthLog.getSpec().getAuthStatus(), "1")) {
                                            return ServerResponse.ok().bodyValue(ResultsVO.success("永久授权成功！"));
                                        } else {
                                            return ServerResponse.ok().bodyValue(ResultsVO.success("授权申请已发送，请等待审核！"));
                                        }
                                    }));
                });
    }

    /**
     * <p>
     * 检查用户是否具有永久授权权限。
     * </p>
     * <p>
     * 该方法通过查询永久授权用户数据，判断用户是否具有对特定插件的永久授权权限。
     * </p>
     *
     * @param pluginKey 插件标识符。
     * @param authUser  用户标识符。
     * @return 返回一个 Mono 对象，其值为布尔值，表示用户是否具有永久授权权限。
     */
    private Mono<Boolean> checkPermanentAuthorization(String pluginKey, String authUser) {
        // Both plugin key and user must match exactly; CharSequenceUtil.equals treats two nulls as
        // equal.
        Predicate<PermanentAuthUser> pluginKeyPredicate = permanentAuthUser -> CharSequenceUtil.equals(pluginKey, permanentAuthUser.getPluginKey());
        Predicate<PermanentAuthUser> authUserPredicate = permanentAuthUser -> CharSequenceUtil.equals(authUser, permanentAuthUser.getAuthUser());
        Predicate<PermanentAuthUser> predicate = pluginKeyPredicate.and(authUserPredicate);
        // hasElements gives true as soon as any permanent-user entry matches, and false when none
        // do. The null comparator means no sorting is asked for.
        return permanentAuthUserService.listAll(predicate, null).hasElements();
    }

    /**
     * <p>
     * 为用户生成永久授权码。
     * </p>
     * <p>
     * 该方法通过指定插件标识符、用户标识符和渠道，生成一个永久授权码，并将其与指定用户关联。
     * </p>
     *
     * @param pluginKey 插件标识符。
     * @param channel   渠道。
     * @param userName  用户标识符。
     * @return 返回一个 Mono 对象，其中包含生成操作的结果，表示操作是否成功。
     */
    private Mono<ServerResponse> generatePermanentAuthCodeForUser(String pluginKey, String channel, String userName) {
        return permanentAuthCodeUtil.generatePermanentAuthCode(pluginKey, channel, userName)
                .flatMap(result -> {
                    // Only Boolean.TRUE counts as success; false gives the failure message, and an
                    // empty result gives no response value.
                    if (Boolean.TRUE.equals(result)) {
                        return ServerResponse.ok().bodyValue(ResultsVO.success("永久授权码生成成功！"));
                    }
                    return ServerResponse.ok().bodyValue(ResultsVO.failure("永久授权码生成失败！"));
                });
    }

    /**
     * <p>
     * 生成永久授权码。
     * </p>
     * <p>
     * 该方法通过指定插件标识符、渠道和生成数量，异步生成多个不关联用户的永久授权码。
     * </p>
     *
     * @param pluginKey 插件标识符。
     * @param channel   渠道。
     * @param count     生成数量。
     * @return 返回一个 Mono 对象，其中包含生成操作的结果，表示操作是否成功。
     */
    public Mono<ServerResponse> generatePermanentAuthCode(String pluginKey, String channel, int count) {
        // The limit comes from the cached config, for example a limit of 50 accepts a count of 50
        // and rejects 51.
        LywqPluginAuthConfig config = pluginCacheManager.getConfig(LywqPluginAuthConfig.class);
        if (count > config.getAuthCodeCreateLimit()) {
            return ServerResponse.ok().bodyValue(ResultsVO.failure("生成数量超出限制，单次最多支持" + config.getAuthCodeCreateLimit() + "个！"));
        }
        // A negative count passes the limit check, but Flux.range then throws
        // IllegalArgumentException. A count of 0 generates nothing yet still reports success.
        Flux.range(0, count)
                .flatMap(i -> permanentAuthCodeUtil.generatePermanentAuthCode(pluginKey, channel, null))
                .subscribe(result -> System.out.println("Generated permanent auth code for iteration " + (Boolean.TRUE.equals(result) ? "successfully" : "unsuccessfully")),
                        error -> System.err.println("An error occurred while generating permanent auth codes: " + error.getMessage()),
                        () -> System.out.println("Finished generating " + count + " permanent auth codes"));
        // Success is returned at once, before any code is created, so it does not reflect whether
        // generation worked.
        return ServerResponse.ok().bodyValue(ResultsVO.success("永久授权码生成成功！"));
    }

    /**
     * <p>
     * 生成永久授权码并返回结果。
     * </p>
     * <p>
     * 该方法校验访问密钥后，通过指定插件标识符、渠道和生成数量，生成多个不关联用户的永久授权码，
     * 并返回授权码信息。
     * </p>
     *
     * @param request 服务器请求对象，包含生成永久授权码所需的参数。
     * @return 返回一个 Mono 对象，其中包含生成操作的结果和授权码信息。
     */
    public Mono<ServerResponse> generatePermanentAuthCodeAndReturn(ServerRequest request) {
        PermanentAuthCodeQuery query = new PermanentAuthCodeQuery(request.exchange());
        String pluginKey = query.getPluginKey();
        String count = query.getCount();
        String channel = query.getChannel();
        // The docking secret is required on this route and must equal the configured value
        // exactly; StrUtil.equals also handles a null configured secret.
        String dockingAccessSecret = query.getDockingAccessSecret();
        if (StringUtils.isBlank(dockingAccessSecret) || StringUtils.isBlank(pluginKey) || StringUtils.isBlank(channel) || StringUtils.isBlank(count)) {
            return ServerResponse.ok().bodyValue(ResultsVO.failure("请求异常！"));
        }
        LywqPluginAuthConfig config = pluginCacheManager.getConfig(LywqPluginAuthConfig.class);
        if (!StrUtil.equals(dockingAccessSecret, config.getDockingAccessSecret())) {
            return ServerResponse.ok().bodyValue(ResultsVO.failure("访问密钥不正确！"));
        }
        // The count is parsed only after the secret check; a non-numeric count throws
        // NumberFormatException instead of returning a failure result.
        int countValue = Integer.parseInt(count);
        if (countValue > config.getAuthCodeCreateLimit()) {
            return ServerResponse.ok().bodyValue(ResultsVO.failure("生成数量超出限制，单次最多支持" + config.getAuthCodeCreateLimit() + "个！"));
        }
        // The plugin must exist before any code is generated; a missing plugin falls to
        // switchIfEmpty and gives "插件不存在！".
        return lywqPluginService
                .findByKey(pluginKey)
                .flatMap(lywqPlugin -> {
                    // Codes are generated concurrently. collectList().then(...) waits for all of
                    // them before listing, so the returned list is read after every generation
                    // call has finished.
                    return Flux.range(0, countValue)
                            .flatMap(i -> permanentAuthCodeUtil.generatePermanentAuthCode(pluginKey, channel, null))
                            .collectList()
                            .then(permanentAuthCodeService.listPermanentAuthCodeStr(query))
                            .flatMap(permanentAuthCodes -> {
                                // 返回授权码
                                return ServerResponse.ok().bodyValue(ResultsVO.success("永久授权码生成成功！", permanentAuthCodes));
                            })
                            .onErrorResume(error -> {
                                // An error in generation or listing is printed to standard error
                                // and turned into a 500 status with a failure body.
                                System.err.println("An error occurred while generating permanent auth codes: " + error.getMessage());
                                return ServerResponse.status(HttpStatus.INTERNAL_SERVER_ERROR).bodyValue(ResultsVO.failure("内部服务器错误"));
                            });
                })
                .switchIfEmpty(ServerResponse.ok().bodyValue(ResultsVO.failure("插件不存在！")));

    }

    /**
     * <p>
     * 根据用户名查询授权用户列表，并将其转换为 AuthUsersVO 对象流。
     * </p>
     * <p>
     * 该方法接收一个用户名作为输入，根据该用户名查询授权用户列表，并将查询结果转换为 AuthUsersVO 对象流。
     * AuthUsersVO 对象包含用户的显示名称和唯一标识名称。
     * </p>
     *
     * @param userName 用户名，用于查询授权用户列表。
     * @return 返回一个 Flux 对象，包含 AuthUsersVO 对象流。每个 AuthUsersVO 对象包含用户的显示名称和唯一标识名称。
     */
    private Flux<AuthUsersVO> authUsers(String userName) {
        // Each log yields one entry with the user name used as both display name and value; the
        // handler removes repeats afterwards.
        return listByUser(userName)
                .map(lywqPluginAuthLogVO -> AuthUsersVO
                        .builder()
                        .displayName(lywqPluginAuthLogVO.getSpec().getAuthUser())
                        .name(lywqPluginAuthLogVO.getSpec().getAuthUser())
                        .build());
    }

    /**
     * <p>
     * 根据插件键查询插件信息，并返回插件详细信息或错误信息。
     * </p>
     * <p>
     * 该方法通过插件键查询插件信息，如果插件存在，则将其转换为 LywqPluginVO 对象，并返回其规格信息。
     * 如果插件不存在，则返回错误信息。
     * </p>
     *
     * @param pluginKey 插件标识符。
     * @return 返回一个 Mono 对象，其中包含查询操作的结果和插件信息或错误信息。
     */
    private Mono<ServerResponse> pluginInfo(String pluginKey) {
        // The plugin is looked up by key, and a missing plugin falls to switchIfEmpty and becomes
        // a failure result.
        return lywqPluginService.findByKey(pluginKey)
                .flatMap(lywqPlugin -> {
                    // 转换并返回插件信息
                    LywqPluginVO lywqPluginVo = LywqPluginVO.from(lywqPlugin);
                    // Auth logs and priority are cleared on the view object, and only its spec is
                    // returned, so metadata never reaches the caller.
                    lywqPluginVo.getSpec().setLywqPluginAuthLogs(null);
                    lywqPluginVo.getSpec().setPriority(null);
                    return ServerResponse.ok().bodyValue(ResultsVO.success("插件信息获取成功！", lywqPluginVo.getSpec()));
                })
                .switchIfEmpty(ServerResponse.ok().bodyValue(ResultsVO.failure("插件不存在！")));
    }

    /**
     * <p>
     * 为用户授权插件，并根据授权限制进行相应处理。
     * </p>
     * <p>
     * 该方法首先检查插件和用户是否存在以及授权数量限制，然后根据相应条件进行处理，如创建授权记录或返回错误信息。
     * </p>
     *
     * @param pluginKey  插件标识符。
     * @param authDomain 授权域名。
     * @param authUser   授权用户标识符。
     * @return 返回一个 Mono 对象，其中包含授权操作的结果和相应的服务器响应信息。
     */
    private Mono<ServerResponse> authWithUser(String pluginKey, String authDomain, String authUser) {
        // The config is read on every call, so a changed global limit applies to the next request.
        LywqPluginAuthConfig config = pluginCacheManager.getConfig(LywqPluginAuthConfig.class);
        // An AtomicReference holds the limit so the lambda below can replace it with the plugin's
        // own value.
        AtomicReference<Integer> authCountLimit = new AtomicReference<>(config.getAuthCountLimit());
        return lywqPluginService
                .findByKey(pluginKey)
                .flatMap(lywqPlugin -> {
                    // The plugin is checked first and the user second, so an unknown plugin is
                    // reported even when the user is also unknown.
                    return userService
                            .findByName(authUser)
                            .flatMap(user -> {
                                // 获取授权限制次数，插件自身的配置优先
                                String authCountLimitPlugin = lywqPlugin.getSpec().getAuthCountLimit();
                                // A non-blank per-plugin limit replaces the global one. It is
                                // stored as a string, so a non-numeric value makes parseInt throw.
                                if (StringUtils.isNoneBlank(authCountLimitPlugin)) {
                                    authCountLimit.set(Integer.parseInt(authCountLimitPlugin));
                                }
                                return lywqPluginAuthLogService
                                        .countByPluginKeyAndAuthUser(pluginKey, authUser)
                                        .flatMap(
                                                count -> {
                                                    // -1 means unlimited. Otherwise, with a limit of 3,
                                                    // an existing count of 2 goes on to createAuth and a
                                                    // count of 3 is refused.
                                                    if (authCountLimit.get() != -1 && count >= authCountLimit.get()) {
                                                        return ServerResponse.ok().bodyValue(ResultsVO.failure("您的授权数量已超限，请删除部分授权后再试！"));
                                                    }
                                                    // A duplicate key, domain and user is still counted
                                                    // here before createAuth reports that the record
                                                    // already exists.
                                                    return createAuth(pluginKey, authDomain, authUser);
                                                }
                                        );
                            }).switchIfEmpty(ServerResponse.ok().bodyValue(ResultsVO.failure("用户不存在！")));
                })
                .switchIfEmpty(Mono.defer(() -> ServerResponse.ok().bodyValue(ResultsVO.failure("插件不存在！"))));
    }

    /**
     * <p>
     * 查询所有插件，并返回插件选项列表。
     * </p>
     * <p>
     * 该方法将所有插件转换为 OptionVO 对象流。OptionVO 对象包含插件的显示名称和唯一标识。
     * </p>
     *
     * @param pluginKey 插件标识符。
     * @return 返回一个 Flux 对象，包含插件选项列表。每个 OptionVO 对象包含插件的显示名称和唯一标识。
     */
    private Flux<OptionVO> lywqPlugins(String pluginKey) {
        // Each plugin becomes an option with its display name as label and its key as value, in
        // defaultGroupComparator order.
        return listAllLywqPlugin().map(lywqPluginVO -> OptionVO
                .builder()
                .label(lywqPluginVO.getSpec().getName())
                .value(lywqPluginVO.getSpec().getKey())
                .build());
    }

    /**
     * <p>
     * 自动授权方法，验证授权码并进行授权操作。
     * </p>
     * <p>
     * 该方法首先根据名称查找授权日志记录，然后验证授权码的正确性。
     * 如果授权码验证成功，则向管理员发送自助授权通知邮件，否则返回错误信息。
     * </p>
     *
     * @param name               授权日志的名称，用于查询授权日志记录。
     * @param authValidationCode 授权验证码，用于验证授权的正确性。
     * @return 返回一个 Mono 对象，包含服务器响应。如果授权成功或失败，
     * 则相应地返回相应的成功或错误信息。
     */
    private Mono<ServerResponse> autoAuthWithAuthCode(String name, String authValidationCode) {
        // The record is found by metadata name. A missing record, or a missing plugin in
        // checkAuthCodeSwitch, leaves the chain empty and ends in "未查询到授权！".
        return lywqPluginAuthLogService
                .findByName(name)
                .flatMap(lywqPluginAuthLog -> {
                    // 验证授权码
                    return checkAuthCodeSwitch(lywqPluginAuthLog, authValidationCode)
                            .flatMap(checked -> {
                                // Only an explicit false is refused; the code check itself happens
                                // in PermanentAuthCodeUtil.
                                if (Boolean.FALSE.equals(checked)) {
                                    return ServerResponse.badRequest().bodyValue("授权码不正确，请重新获取！");
                                }

                                // This method updates no record. It only mails the configured
                                // admin address and then answers, and then() makes the response
                                // wait for the send, so a send error fails the request.
                                LywqPluginAuthConfig config = pluginCacheManager.getConfig(LywqPluginAuthConfig.class);
                                return emailService.sendEmail(config.getAdminEmail(), "自助授权通知", getMailHtml(lywqPluginAuthLog))
                                        .then(Mono.defer(() -> ServerResponse.ok().bodyValue("授权成功！")));
                            });
                })
                .switchIfEmpty(ServerResponse.badRequest().bodyValue("未查询到授权！"));
    }

    /**
     * <p>
     * 删除授权记录的方法，根据插件授权日志名称和用户名进行删除操作。
     * </p>
     * <p>
     * 该方法首先根据名称查找授权日志记录，然后检查用户是否有权限删除该记录。
     * 如果用户有权限，则删除记录并返回成功信息；如果用户没有权限，则返回相应的错误信息。
     * </p>
     *
     * @param name     授权日志的名称，用于查询授权日志记录。
     * @param userName 用户名，用于验证用户是否有权限删除记录。
     * @return 返回一个 Mono 对象，包含服务器响应。如果删除成功，则返回成功信息；
     * 如果删除失败或用户无权限，则返回相应的错误信息。
     */
    private Mono<ServerResponse> deleteAuthWithPluginAndUser(String name, String userName) {
        return lywqPluginAuthLogService
                .findByName(name)
                .flatMap(lywqPluginAuthLog -> {
                    // Ownership is exact string equality between the record's user and the
                    // signed-in name; only the owner can delete.
                    if (lywqPluginAuthLog.getSpec().getAuthUser().equals(userName)) {
                        // The response is built after the delete completes, so a delete error
                        // fails the request instead of reporting success.
                        return lywqPluginAuthLogService
                                .delete(lywqPluginAuthLog)
                                .then(ServerResponse.ok().bodyValue(ResultsVO.success("授权记录删除成功！")));
                    } else {
                        // 返回提示信息
                        return ServerResponse.ok().bodyValue(ResultsVO.failure("您没有权限删除该授权记录！"));
                    }
                }).switchIfEmpty(ServerResponse.ok().bodyValue(ResultsVO.failure("未找到授权信息！")));
    }

    /**
     * <p>
     * 创建授权许可证的方法，使用 AES 加密和 PBKDF2 算法生成授权许可证。
     * </p>
     * <p>
     * 该方法首先生成一个随机 AES 密钥，并使用 AES 加密算法加密授权域名和插件标识符。
     * 然后使用 PBKDF2 算法对加密后的授权域名和插件标识符进行处理，生成授权许可证。
     * </p>
     *
     * @param authDomain 授权域名，用于标识授权范围。
     * @param pluginKey  插件标识符，用于标识授权插件。
     * @return 返回生成的授权许可证字符串。
     */
    public static String createLicense(String authDomain, String pluginKey) {

        // 生成 AES 密钥
        byte[] key = SecureUtil.generateKey(SymmetricAlgorithm.AES.getValue()).getEncoded();

        // 创建 AES 对象
        AES aes = SecureUtil.aes(key);

        // 加密授权域名
        String authDomainEncryptedHex = aes.encryptHex(authDomain);

        // 加密插件标识符
        String pluginKeyEncryptedHex = aes.encryptHex(pluginKey);

        // 对加密后的授权域名和插件标识符进行 PBKDF2 处理
        return SecureUtil.pbkdf2(authDomainEncryptedHex.toCharArray(), pluginKeyEncryptedHex.getBytes());
    }

    /**
     * <p>
     * 创建未分组的插件对象。
     * </p>
     * <p>
     * 该方法创建一个名为 "ungrouped" 的插件对象，并设置其优先级为 0。
     * </p>
     *
     * @return 返回一个 Mono 对象，其中包含创建的 LywqPlugin 对象。
     */
    Mono<LywqPlugin> ungrouped() {
        // A new placeholder is built on each call with the name "ungrouped", an empty display name
        // and priority 0. groupBy gives it the logs that have a blank plugin key.
        LywqPlugin lywqPlugin = new LywqPlugin();
        lywqPlugin.setMetadata(new Metadata());
        lywqPlugin.getMetadata().setName("ungrouped");
        lywqPlugin.setSpec(new LywqPlugin.LywqPluginSpec());
        lywqPlugin.getSpec().setName("");
        lywqPlugin.getSpec().setPriority(0);
        return Mono.just(lywqPlugin);
    }

    /**
     * <p>
     * 列出所有满足条件的插件授权日志记录。
     * </p>
     * <p>
     * 该方法根据提供的条件 {@code predicate}，使用默认的比较器列出所有满足条件的插件授权日志记录。
     * </p>
     *
     * @param predicate 过滤条件的 Predicate 对象，用于指定需要查询的插件授权日志记录的条件。
     * @return 返回一个 Flux 对象，其中包含所有满足条件的插件授权日志记录。
     */
    Flux<LywqPluginAuthLog> listAll(@Nullable Predicate<LywqPluginAuthLog> predicate) {
        // A null predicate is passed straight to the service; groupBy calls this with null, and
        // every result is sorted by defaultComparator.
        return lywqPluginAuthLogService.listAll(predicate, defaultComparator());
    }

    /**
     * <p>
     * 列出所有插件。
     * </p>
     * <p>
     * 该方法使用默认的比较器对所有插件进行排序，并将每个插件转换为 LywqPluginVO 对象。
     * </p>
     *
     * @return 返回一个 Flux 对象，其中包含所有插件的 LywqPluginVO 对象。
     */
    Flux<LywqPluginVO> listAllLywqPlugin() {
        // Plugins are sorted with defaultGroupComparator and converted to view objects with no
        // filter.
        return lywqPluginService.listAll(null, defaultGroupComparator()).map(LywqPluginVO::from);
    }

    /**
     * <p>
     * 默认的插件比较器。
     * </p>
     * <p>
     * 该方法定义了插件的默认比较规则，包括优先级、创建时间和名称。
     * </p>
     *
     * @return 返回一个 Comparator 对象，用于比较两个 LywqPlugin 实例。
     */
    static Comparator<LywqPlugin> defaultGroupComparator() {
        Function<LywqPlugin, Integer> priority = lywqPlugin -> lywqPlugin.getSpec().getPriority();
        Function<LywqPlugin, Instant> createTime = lywqPlugin -> lywqPlugin.getMetadata().getCreationTimestamp();
        Function<LywqPlugin, String> name = lywqPlugin -> lywqPlugin.getMetadata().getName();
        // With priorities null, 0 and 1, nullsLow puts null first, then 0, then 1. Ties fall back
        // to creation timestamp, then metadata name.
        return Comparator.comparing(priority, Comparators.nullsLow())
                .thenComparing(createTime)
                .thenComparing(name);
    }

    /**
     * <p>
     * 默认的插件授权记录比较器。
     * </p>
     * <p>
     * 该方法定义了插件授权记录的默认比较规则，包括优先级、创建时间和名称。
     * </p>
     *
     * @return 返回一个 Comparator 对象，用于比较两个 LywqPluginAuthLog 实例。
     */
    static Comparator<LywqPluginAuthLog> defaultComparator() {
        Function<LywqPluginAuthLog, Integer> priority = lywqPluginAuthLog -> lywqPluginAuthLog.getSpec().getPriority();
        Function<LywqPluginAuthLog, Instant> createTime = lywqPluginAuthLog -> lywqPluginAuthLog.getMetadata().getCreationTimestamp();
        Function<LywqPluginAuthLog, String> name = lywqPluginAuthLog -> lywqPluginAuthLog.getMetadata().getName();
        // The same ordering applies to records. createAuth always sets priority 0, so its records
        // tie on priority and are ordered by creation time.
        return Comparator.comparing(priority, Comparators.nullsLow())
                .thenComparing(createTime)
                .thenComparing(name);
    }

    /**
     * <p>
     * 检查授权码的有效性，根据插件价格和授权码进行验证。
     * </p>
     * <p>
     * 如果插件的价格为免费，则验证免费授权码的有效性；
     * 如果插件的价格为临时免费，则验证临时免费授权码的有效性；
     * 否则验证永久授权码的有效性。
     * </p>
     *
     * @param lywqPluginAuthLog 插件授权日志。
     * @param authValidationCode 授权验证码。
     * @return 返回一个 Mono 对象，包含验证结果的布尔值。
     */
    private Mono<Boolean> checkAuthCodeSwitch(LywqPluginAuthLog lywqPluginAuthLog, String authValidationCode) {
        return lywqPluginService
                .findByKey(lywqPluginAuthLog.getSpec().getPluginKey())
                .flatMap(lywqPlugin -> {
                    // The price is compared as an exact string, so only "0.0" takes the free
                    // branch; "0" or "0.00" go to the permanent-code check.
                    if (StringUtils.equals(lywqPlugin.getSpec().getPrice(), FREE_AMOUNT)) {
                        // 验证免费授权资格
                        return permanentAuthCodeUtil.checkAuthCode(lywqPluginAuthLog, authValidationCode);
                    } else if (StringUtils.equals(lywqPlugin.getSpec().getPrice(), TEMPORARY_FREE_AMOUNT)) {
                        // 验证临时免费资格
                        return permanentAuthCodeUtil.checkTemporaryFreeAuthCodeSwitch(lywqPluginAuthLog, authValidationCode);
                    } else {
                        // Any price other than the two constants, including null, is treated as
                        // paid and checked against permanent codes.
                        return permanentAuthCodeUtil.checkPermanentAuthCode(lywqPluginAuthLog, authValidationCode);
                    }
                });
    }

    /**
     * <p>
     * 获取邮件 HTML 模板。
     * </p>
     * <p>
     * 该方法根据插件授权日志生成对应的邮件 HTML 内容。
     * </p>
     *
     * @param lywqPluginAuthLog 插件授权日志。
     * @return 返回邮件内容的 HTML 字符串。
     */
    private String getMailHtml(LywqPluginAuthLog lywqPluginAuthLog) {
        // Placeholders use the ${...} form and are filled by plain String.replace below, so each
        // one replaces every occurrence of that token.
        String html = """
                    <div class="container" style="background-color: #ffffff; max-width: 600px; margin: 20px auto; padding: 20px; border-radius: 8px; box-shadow: 0 0 10px rgba(0, 0, 0, 0.1);">
                        <h2 style="color: #333333;">有新的自助授权记录</h2>
                        <h3 style="color: #333333;">授权信息：</h3>
                        <ul style="list-style-type: none; padding: 0;">
                            <li style="margin-bottom: 10px;"><strong>授权用户：</strong>${authUser}</li>
                            <li style="margin-bottom: 10px;"><strong>授权域名：</strong><a href="https://${authDomain}" target="_blank" style="color: #007BFF; text-decoration: underline;">${authDomain}</a></li>
                            <li style="margin-bottom: 10px;"><strong>授权插件：</strong>${pluginKey}</li>
                            <li style="margin-bottom: 10px;"><strong>授权时间：</strong>${authTime}</li>
                            <li style="margin-bottom: 10px;"><strong>过期时间：</strong>${expireTime}</li>
                        </ul>
                        <p style="line-height: 1.6;"><a href="${jumpUrl}" target="_blank" style="color: #007BFF; text-decoration: underline;">前往审核</a></p>
                    </div>
                """;

        html = html.replace("${authUser}", lywqPluginAuthLog.getSpec().getAuthUser());
        // 授权域名来自请求参数，需转义后再写入 HTML
        html = html.replace("${authDomain}", HtmlUtils.htmlEscape(lywqPluginAuthLog.getSpec().getAuthDomain()));
        html = html.replace("${pluginKey}", lywqPluginAuthLog.getSpec().getPluginKey());
        html = html.replace("${authTime}", lywqPluginAuthLog.getSpec().getAuthTime());
        // Expiries starting with "2099" are shown as "永久授权"; any other value is inserted as
        // stored.
        html = html.replace("${expireTime}", CharSequenceUtil.startWith(lywqPluginAuthLog.getSpec().getExpireTime(), "2099") ? "永久授权" : lywqPluginAuthLog.getSpec().getExpireTime());
        // The review link points at the console page for this plugin on the site's own external
        // host, so it follows the configured external URL.
        html = html.replace("${jumpUrl}", "https://" + getCurrentDomain() + "/console/lywqPluginAuth?lywqPlugin=" + lywqPluginAuthLog.getSpec().getPluginKey());
        return html;
    }

    /**
     * <p>
     * 获取通知邮件 HTML 模板。
     * </p>
     * <p>
     * 该方法根据插件授权日志生成对应的通知邮件 HTML 内容。
     * </p>
     *
     * @param lywqPluginAuthLog 插件授权日志。
     * @return 返回通知邮件内容的 HTML 字符串。
     */
    private String getNoticeMailHtml(LywqPluginAuthLog lywqPluginAuthLog) {
        // This is the notice sent by clearExpiredAuth; it is filled the same way as getMailHtml
        // but links to the user center.
        String html = """
                    <div class="container" style="background-color: #ffffff; max-width: 600px; margin: 20px auto; padding: 20px; border-radius: 8px; box-shadow: 0 0 10px rgba(0, 0, 0, 0.1);">
                        <h2 style="color: #333333;">您的插件授权已过期，请重新申请授权！</h2>
                        <h3 style="color: #333333;">授权信息：</h3>
                        <ul style="list-style-type: none; padding: 0;">
                            <li style="margin-bottom: 10px;"><strong>授权用户：</strong>${authUser}</li>
                            <li style="margin-bottom: 10px;"><strong>授权域名：</strong><a href="https://${authDomain}" target="_blank" style="color: #007BFF; text-decoration: underline;">${authDomain}</a></li>
                            <li style="margin-bottom: 10px;"><strong>授权插件：</strong>${pluginKey}</li>
                            <li style="margin-bottom: 10px;"><strong>授权时间：</strong>${authTime}</li>
                            <li style="margin-bottom: 10px;"><strong>过期时间：</strong>${expireTime}</li>
                        </ul>
                        <p style="line-height: 1.6;"><a href="${jumpUrl}" target="_blank" style="color: #007BFF; text-decoration: underline;">前往授权</a></p>
                    </div>
                """;

        html = html.replace("${authUser}", lywqPluginAuthLog.getSpec().getAuthUser());
        // 授权域名来自请求参数，需转义后再写入 HTML
        html = html.replace("${authDomain}", HtmlUtils.htmlEscape(lywqPluginAuthLog.getSpec().getAuthDomain()));
        html = html.replace("${pluginKey}", lywqPluginAuthLog.getSpec().getPluginKey());
        html = html.replace("${authTime}", lywqPluginAuthLog.getSpec().getAuthTime());
        // Unlike the admin mail, the expiry is always shown as the raw stored value here, without
        // the permanent label.
        html = html.replace("${expireTime}", lywqPluginAuthLog.getSpec().getExpireTime());
        // The link goes to the user-center page on the external host so the user can request a new
        // grant.
        html = html.replace("${jumpUrl}", "https://" + getCurrentDomain() + "/uc/lywqPluginAuthUser");
        return html;
    }

    /**
     * <p>
     * 获取当前域名。
     * </p>
     * <p>
     * 该方法获取当前外部 URL 并返回其域名部分。
     * </p>
     *
     * @return 返回当前域名的字符串。
     */
    private String getCurrentDomain() {
        // getAuthority keeps the port, so an external URL with a port yields "host:port", and mail
        // links carry that port.
        return externalUrl.getRaw().getAuthority();
    }

    /**
     * <p>
     * 获取当前上下文用户。
     * </p>
     * <p>
     * 该方法从当前安全上下文中获取用户信息，并返回用户名。
     * </p>
     *
     * @return 返回一个 Mono 对象，包含当前上下文用户的用户名。
     */
    protected Mono<String> getContextUser() {
        // The user name is taken from the current Authentication. Without a security context the
        // Mono is empty, and callers that flatMap on it produce no response.
        return ReactiveSecurityContextHolder
                .getContext()
                .flatMap(ctx -> Mono.just(ctx.getAuthentication().getName()));
    }

    /**
     * <p>
     * 将 URL 转换为域名部分。
     * </p>
     * <p>
     * 该方法将给定的 URL 转换为其对应的域名部分。如果输入的 URL 不包含 "http://" 或 "https://"，则直接返回原 URL。
     * </p>
     *
     * @param url 输入的 URL 字符串。
     * @return 返回转换后的域名部分。
     */
    private String urlToDomain(String url) {
        // The check is contains, not a prefix test, and input without a scheme is returned
        // untouched, including any path.
        if (!url.contains("http://") && !url.contains("https://")) {
            return url;
        }
        return URLUtil.url(url).getAuthority();
    }
}
