package prod.apptest.com.net;

import prod.apptest.com.api.modal.DomainRoute;
import prod.apptest.com.api.modal.JsonResponse;

/** The line server's answer, {"value":{"domainList":[{"domainName":...}]}}. */
public class Listinfo extends JsonResponse<DomainRoute> {
}
