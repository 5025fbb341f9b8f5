/*
 * Turns the query string of a list request for authorization log records into a filter predicate
 * and a sort comparator. Each getter reads the first value of one query parameter and returns null
 * when it is absent. toPredicate calls these getters inside its lambdas, so the values are read
 * each time a record is tested. toPredicate also folds in the label and field selectors from
 * SortableRequest. toComparator orders records by the requested sort and always ends with newest
 * first, then by name.
 */
package site.melvitro.lywqPluginAuth.query;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Sort;
import org.springframework.util.MultiValueMap;
import org.springframework.util.comparator.Comparators;
import org.springframework.web.server.ServerWebExchange;

import run.halo.app.core.extension.endpoint.SortResolver;
import run.halo.app.extension.Extension;
import run.halo.app.extension.router.SortableRequest;
import run.halo.app.extension.router.selector.SelectorUtil;

import site.melvitro.lywqPluginAuth.scheme.LywqPluginAuthLog;

/**
 * lywqPluginAuthLog查询
 *
 */
public class LywqPluginAuthLogQuery extends SortableRequest {

    /**
     * Query parameters of the request this object was built from; every getter reads this map.
     */
    private final MultiValueMap<String, String> queryParams;

    /**
     * A non-blank value replaces the authUser parameter in the filter, restricting results to that
     * user whatever the query asks for.
     */
    @Schema(description = "Current user")
    public String currentUser;

    public LywqPluginAuthLogQuery(ServerWebExchange exchange) {
        // Keeps the exchange in the superclass, where getSort and the selector getters read it
        // back.
        super(exchange);
        this.queryParams = exchange.getRequest().getQueryParams();
    }

    /**
     * 授权验证码
     *
     * @return {@link String }
     */
    @Schema(description = "AuthValidationCode to search lywqPluginAuthLogs under the group")
    public String getAuthValidationCode() {
        return queryParams.getFirst("authValidationCode");
    }

    /**
     * 姓名
     *
     * @return {@link String }
     */
    @Schema(description = "Name to search lywqPluginAuthLogs under the group")
    public String getName() {
        return queryParams.getFirst("name");
    }

    /**
     * 授权网站
     *
     * @return {@link String }
     */
    @Schema(description = "AuthDomain to search lywqPluginAuthLogs under the group")
    public String getAuthDomain() {
        return queryParams.getFirst("authDomain");
    }

    /**
     * 许可证
     *
     * @return {@link String }
     */
    @Schema(description = "License to search lywqPluginAuthLogs under the group")
    public String getLicense() {
        return queryParams.getFirst("license");
    }

    /**
     * 授权用户
     *
     * @return {@link String }
     */
    @Schema(description = "AuthUser to search lywqPluginAuthLogs under the group")
    public String getAuthUser() {
        return queryParams.getFirst("authUser");
    }

    /**
     * 关键字
     *
     * @return {@link String }
     */
    @Schema(description = "Keyword to search lywqPluginAuthLogs under the group")
    public String getKeyword() {
        return queryParams.getFirst("keyword");
    }

    /**
     * 插件key
     *
     * @return {@link String }
     */
    @Schema(description = "LywqPluginAuthLog group name")
    public String getPluginKey() {
        return queryParams.getFirst("pluginKey");
    }

    /**
     * 授权状态
     *
     * @return {@link String }
     */
    @Schema(description = "LywqPluginAuthLog group name")
    public String getAuthStatus() {
        return queryParams.getFirst("authStatus");
    }

    /**
     * 过期时间类型
     *
     * @return {@link String }
     */
    @Schema(description = "LywqPluginAuthLog group expireTimeType")
    public String getExpireTimeType() {
        return queryParams.getFirst("expireTimeType");
    }

    /**
     * 通知标题
     *
     * @return {@link String }
     */
    @Schema(description = "Notice Title")
    public String getNoticeTitle() {
        return queryParams.getFirst("noticeTitle");
    }

    /**
     * 获取通知内容
     *
     * @return {@link String }
     */
    @Schema(description = "Notice Content")
    public String getNoticeContent() {
        return queryParams.getFirst("noticeContent");
    }


    @Override
    @ArraySchema(uniqueItems = true, arraySchema = @Schema(name = "sort",
        description = "Sort property and direction of the list result. Supported fields: "
            + "creationTimestamp, priority"),
        schema = @Schema(
            description = "like field,asc or field,desc",
            implementation = String.class,
            example = "creationTimestamp,desc"
        ))
    public Sort getSort() {
        // Sort orders come from the request's sort parameters, such as "creationTimestamp,desc";
        // toComparator uses only creationTimestamp and priority.
        return SortResolver.defaultInstance.resolve(exchange);
    }

    /**
     * 转换成谓词
     *
     * @return {@link Predicate }<{@link LywqPluginAuthLog }>
     */
    public Predicate<LywqPluginAuthLog> toPredicate() {

        // 授权用户
        Predicate<LywqPluginAuthLog> authUserPredicate = lywqPluginAuthLog -> {
            // currentUser wins over the query parameter; when both are blank this filter accepts
            // every record.
            String authUser =
                StringUtils.isNotBlank(currentUser) ? currentUser : getAuthUser();
            if (StringUtils.isBlank(authUser)) {
                return true;
            }
            // Exact, case-sensitive match against the record's auth user.
            return StringUtils.equals(authUser, lywqPluginAuthLog.getSpec().getAuthUser());
        };

        // 关键字搜索
        Predicate<LywqPluginAuthLog> keywordPredicate = lywqPluginAuthLog -> {
            String keyword = getKeyword();
            if (StringUtils.isBlank(keyword)) {
                return true;
            }
            // The keyword is trimmed and lower-cased, then matched case-insensitively as a
            // substring of the plugin key, auth domain or auth user; " Foo " becomes "foo" and
            // matches a domain containing "FOO".
            String keywordToSearch = keyword.trim().toLowerCase();
            return StringUtils.containsAnyIgnoreCase(
                lywqPluginAuthLog.getSpec().getPluginKey(), keywordToSearch)
                || StringUtils.containsAnyIgnoreCase(
                lywqPluginAuthLog.getSpec().getAuthDomain(), keywordToSearch)
                || StringUtils.containsAnyIgnoreCase(
                lywqPluginAuthLog.getSpec().getAuthUser(), keywordToSearch);
        };

        // 插件key
        Predicate<LywqPluginAuthLog> pluginKeyPredicate = lywqPluginAuthLog -> {
            String pluginKey = getPluginKey();
            if (StringUtils.isBlank(pluginKey)) {
                return true;
            }
            return StringUtils.equals(pluginKey, lywqPluginAuthLog.getSpec().getPluginKey());
        };

        // 状态
        Predicate<LywqPluginAuthLog> authStatusPredicate = lywqPluginAuthLog -> {
            String authStatus = getAuthStatus();
            if (StringUtils.isBlank(authStatus)) {
                return true;
            }
            return StringUtils.equals(authStatus, lywqPluginAuthLog.getSpec()
                .getAuthStatus());
        };

        // 过期时间类型，2099年视为永久
        Predicate<LywqPluginAuthLog> expireTimePredicate = lywqPluginAuthLog -> {
            String expireTimeType = getExpireTimeType();
            if (StringUtils.isBlank(expireTimeType)) {
                return true;
            }
            // Once an expiry type is requested, records with no expiry time are excluded.
            if (StringUtils.isBlank(lywqPluginAuthLog.getSpec().getExpireTime())) {
                return false;
            }
            // Formatting the current time and parsing it back keeps only whole seconds.
            DateTime dateTime = DateUtil.parseDateTime(DateUtil.now());
            DateTime expireDate =
                DateUtil.parse(lywqPluginAuthLog.getSpec().getExpireTime());

            // Year 2099 marks a permanent record. PERMANENT keeps only those, DEADLINE keeps
            // future expiries outside 2099, EXPIRED keeps past ones, and an unknown type rejects
            // every record. An expiry equal to the current second counts as neither DEADLINE nor
            // EXPIRED.
            return switch (expireTimeType) {
                case "PERMANENT" -> expireDate.year() == 2099;
                case "DEADLINE" -> (DateUtil.compare(dateTime, expireDate) < 0)
                    && (!(expireDate.year() == 2099));
                case "EXPIRED" -> DateUtil.compare(dateTime, expireDate) > 0;
                default -> false;
            };
        };

        // Label and field selectors come from the request through SortableRequest's getters.
        Predicate<Extension> labelAndFieldSelectorToPredicate =
            SelectorUtil.labelAndFieldSelectorToPredicate(getLabelSelector(), getFieldSelector());

        // A record must pass every filter; a filter whose parameter is blank accepts everything.
        return pluginKeyPredicate.and(authUserPredicate).and(keywordPredicate)
            .and(authStatusPredicate).and(expireTimePredicate)
                .and(labelAndFieldSelectorToPredicate);

    }

    /**
     * Chains comparators in order: creation time if requested, priority if requested, then newest
     * first, then name ascending. With sort=priority,desc, records go from high to low priority,
     * then ties go newest first, then by name. The two fallbacks are always added, so reduce
     * always yields a comparator.
     */
    public Comparator<LywqPluginAuthLog> toComparator() {
        var sort = getSort();
        var ctOrder = sort.getOrderFor("creationTimestamp");
        var priorityOrder = sort.getOrderFor("priority");

        List<Comparator<LywqPluginAuthLog>> comparators = new ArrayList<>();
        if (ctOrder != null) {
            Comparator<LywqPluginAuthLog> comparator =
                Comparator.comparing(lywqPluginAuthLog ->
                    lywqPluginAuthLog.getMetadata().getCreationTimestamp());
            if (ctOrder.isDescending()) {
                comparator = comparator.reversed();
            }
            comparators.add(comparator);
        }
        if (priorityOrder != null) {
            // nullsLow puts records without a priority first in ascending order and last once
            // reversed.
            Comparator<LywqPluginAuthLog> comparator =
                Comparator.comparing(
                    lywqPluginAuthLog -> lywqPluginAuthLog.getSpec().getPriority(),
                    Comparators.nullsLow());
            if (priorityOrder.isDescending()) {
                comparator = comparator.reversed();
            }
            comparators.add(comparator);
        }

        // These fallbacks fix the order when the requested keys tie or when no sort is given.
        comparators.add(compareCreationTimestamp(false));
        comparators.add(compareName(true));

        return comparators.stream()
            .reduce(Comparator::thenComparing)
            .orElse(null);
    }

    /**
     * Gets comparator by creation timestamp.
     *
     * @param asc asc sort
     * @param <E> extension type
     * @return comparator
     */
    public static <E extends Extension> Comparator<E> compareCreationTimestamp(boolean asc) {
        // Usable for any extension type; asc=false reverses the order to newest first.
        Comparator<E> comparator =
            Comparator.comparing(e -> e.getMetadata().getCreationTimestamp());
        return asc ? comparator : comparator.reversed();
    }

    /**
     * Gets comparator by name.
     *
     * @param asc asc sort
     * @param <E> extension type
     * @return comparator
     */
    public static <E extends Extension> Comparator<E> compareName(boolean asc) {
        // Orders by metadata name in natural String order; asc=false reverses it.
        Comparator<E> comparator = Comparator.comparing(e -> e.getMetadata().getName());
        return asc ? comparator : comparator.reversed();
    }

}
