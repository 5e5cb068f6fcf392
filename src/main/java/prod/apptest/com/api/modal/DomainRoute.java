/*
 * The route answer's value object, holding its list of domains.
 */
package prod.apptest.com.api.modal;

import java.util.List;

public class DomainRoute {

    private List<Domain> domainList;

    public List<Domain> getDomainList() {
        return domainList;
    }
}
