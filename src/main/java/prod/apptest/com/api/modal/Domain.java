/*
 * One domainList entry of the route answer, carrying a single domain name.
 */
package prod.apptest.com.api.modal;

public class Domain {

    private String domainName;

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }
}
