/*
 * Turns a request's query parameters into the list filter, the in-memory sort order and the page
 * request used to list PermanentAuthUser records. The getters read one shared parameter map.
 * toListOptions ANDs the non-blank filters into one field query. The two sort methods default to
 * newest authTime first.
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

import site.melvitro.lywqPluginAuth.scheme.PermanentAuthUser;

public class PermanentAuthUserQuery extends SortableRequest {

    /**
     * Parsed once in the constructor and read by every getter; a missing parameter yields null.
     */
    private final MultiValueMap<String, String> queryParams;

    public PermanentAuthUserQuery(ServerWebExchange exchange) {
        super(exchange);
        this.queryParams = exchange.getRequest().getQueryParams();
    }

    @Schema(description = "Keyword to search PermanentAuthUser under the PermanentAuthUser")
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


    /**
     * 查询条件
     */
    public ListOptions toListOptions() {
        // The request's own field selector is replaced at the end by the query built here; only
        // the label selector carries through.
        ListOptions listOptions = SelectorUtil.labelAndFieldSelectorToListOptions(
                getLabelSelector(), getFieldSelector());

        // Starting from match-all lets each present filter be ANDed on in turn; blank or absent
        // parameters add nothing.
        Query query = QueryFactory.all();

        String pluginKey = getPluginKey();
        if (StringUtils.isNotBlank(pluginKey)) {
            query = QueryFactory.and(query, QueryFactory.contains("pluginKey", pluginKey));
        }

        String authUser = getAuthUser();
        if (StringUtils.isNotBlank(authUser)) {
            query = QueryFactory.and(query, QueryFactory.contains("authUser", authUser));
        }

        String keyword = getKeyword();
        if (StringUtils.isNotBlank(keyword)) {
            // The keyword matches if either pluginKey or authUser contains it, and that condition
            // is ANDed with the specific filters above.
            query = QueryFactory.and(query,
                QueryFactory.or(
                    QueryFactory.contains("pluginKey", keyword),
                    QueryFactory.contains("authUser", keyword))
                );
        }
        listOptions.setFieldSelector(FieldSelector.of(query));
        return listOptions;
    }

    /**
     * @return Comparator<PermanentAuthUser>
     */
    public Comparator<PermanentAuthUser> toComparator() {
        // A requested authTime order goes first, and authTime descending is always appended. With
        // no authTime in the sort, ordering is newest first.
        List<Comparator<PermanentAuthUser>> comparators = new ArrayList<>();
        var sort = getSort();
        var authTimeOrder = sort.getOrderFor("authTime");
        if (authTimeOrder != null) {
            Comparator<PermanentAuthUser> comparator = Comparator.comparing(
                PermanentAuthUser::getAuthTime
            );
            if (authTimeOrder.isDescending()) {
                comparator = comparator.reversed();
            }
            comparators.add(comparator);
        }
        Comparator<PermanentAuthUser> comparator = Comparator.comparing(
            PermanentAuthUser::getAuthTime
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
        // With no sort in the request, paging uses authTime descending so that pages agree with
        // toComparator.
        var sort = getSort();
        if (sort.isUnsorted()) {
            sort = Sort.by("authTime").descending();
        }
        return PageRequestImpl.of(getPage(), getSize(), sort);
    }
}
