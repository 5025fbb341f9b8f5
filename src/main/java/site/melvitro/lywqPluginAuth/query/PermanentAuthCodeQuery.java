/*
 * Turns a request's query parameters into the list filter, the in-memory sort order and the page
 * request used to list PermanentAuthCode records. Every getter reads the same parsed parameter
 * map. toListOptions builds one field query from the non-blank filters. toComparator and
 * toPageRequest both fall back to newest authTime first when the caller gives no sort.
 */
package site.melvitro.lywqPluginAuth.query;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Sort;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.PageRequest;
import run.halo.app.extension.PageRequestImpl;
import run.halo.app.extension.index.query.Query;
import run.halo.app.extension.index.query.QueryFactory;
import run.halo.app.extension.router.SortableRequest;
import run.halo.app.extension.router.selector.FieldSelector;
import run.halo.app.extension.router.selector.SelectorUtil;

import site.melvitro.lywqPluginAuth.scheme.PermanentAuthCode;

public class PermanentAuthCodeQuery extends SortableRequest {

    /**
     * Parsed once in the constructor and shared by every getter.
     */
    private final MultiValueMap<String, String> queryParams;

    public PermanentAuthCodeQuery(ServerWebExchange exchange) {
        super(exchange);
        this.queryParams = exchange.getRequest().getQueryParams();
    }

    /**
     * Each getter returns only the first value of its parameter, or null when the parameter is
     * absent.
     */
    @Schema
    public String getDockingAccessSecret() {
        return queryParams.getFirst("dockingAccessSecret");
    }

    @Schema(description = "Keyword to search PermanentAuthCode under the PermanentAuthCode")
    public String getKeyword() {
        return queryParams.getFirst("keyword");
    }

    @Schema
    public String getPluginKey() {

        return queryParams.getFirst("pluginKey");
    }

    @Schema
    public String getAuthUser() {
        return queryParams.getFirst("authUser");
    }

    @Schema
    public String getStatus() {
        return queryParams.getFirst("status");
    }

    @Schema
    public String getCount() {
        return queryParams.getFirst("count");
    }

    @Schema
    public String getChannel() {
        return queryParams.getFirst("channel");
    }


    /**
     * 查询条件
     */
    public ListOptions toListOptions() {
        // Starts from the request's label and field selectors, but the field selector is replaced
        // further down by the query built here.
        ListOptions listOptions = SelectorUtil.labelAndFieldSelectorToListOptions(
                getLabelSelector(), getFieldSelector());

        // The match-all query is the neutral starting point, so each filter below can be ANDed on
        // without checking whether an earlier one was set.
        Query query = QueryFactory.all();

        String pluginKey = getPluginKey();
        if (StringUtils.isNotBlank(pluginKey)) {
            // pluginKey and authUser match by substring, while status and channel further down
            // need an exact match.
            query = QueryFactory.and(query, QueryFactory.contains("pluginKey", pluginKey));
        }

        String authUser = getAuthUser();
        if (StringUtils.isNotBlank(authUser)) {
            query = QueryFactory.and(query, QueryFactory.contains("authUser", authUser));
        }
        String status = getStatus();
        if (StringUtils.isNotBlank(status)) {
            query = QueryFactory.and(query, QueryFactory.equal("status", status));
        }

        String channel = getChannel();
        if (StringUtils.isNotBlank(channel)) {
            query = QueryFactory.and(query, QueryFactory.equal("channel", channel));
        }


        // The keyword is ORed across five fields and then ANDed with the specific filters. For
        // example, pluginKey=a with keyword=x keeps only records whose pluginKey contains "a" and
        // where any of the five fields matches "x".
        String keyword = getKeyword();
        if (StringUtils.isNotBlank(keyword)) {
            query = QueryFactory.and(query,
                QueryFactory.or(
                    QueryFactory.contains("pluginKey", keyword),
                    QueryFactory.contains("authUser", keyword),
                    QueryFactory.contains("code", keyword),
                    QueryFactory.equal("status", keyword),
                    QueryFactory.equal("channel", keyword))
            );
        }
        // Overwrites the field selector taken from the request, so only its label selector
        // survives alongside this query.
        listOptions.setFieldSelector(FieldSelector.of(query));
        return listOptions;
    }

    /**
     * @return Comparator<PermanentAuthCode>
     */
    public Comparator<PermanentAuthCode> toComparator() {
        // An explicit authTime order from the request comes first. authTime descending is always
        // appended after it, so the list is never empty and orElse(null) is not reached. With no
        // sort given, the result orders newest first.
        List<Comparator<PermanentAuthCode>> comparators = new ArrayList<>();
        var sort = getSort();
        var authTimeOrder = sort.getOrderFor("authTime");
        if (authTimeOrder != null) {
            Comparator<PermanentAuthCode> comparator = Comparator.comparing(
                PermanentAuthCode::getAuthTime
            );
            if (authTimeOrder.isDescending()) {
                comparator = comparator.reversed();
            }
            comparators.add(comparator);
        }
        Comparator<PermanentAuthCode> comparator = Comparator.comparing(
            PermanentAuthCode::getAuthTime
        );
        comparators.add(comparator.reversed());
        return comparators.stream()
            .reduce(Comparator::thenComparing)
            .orElse(null);
    }

    /**
     * @return PageRequest
     */
    public PageRequest toPageRequest() {
        // An unsorted request defaults to authTime descending, which matches the fallback in
        // toComparator.
        var sort = getSort();
        if (sort.isUnsorted()) {
            sort = Sort.by("authTime").descending();
        }
        return PageRequestImpl.of(getPage(), getSize(), sort);
    }
}
