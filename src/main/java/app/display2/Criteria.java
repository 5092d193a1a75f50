/*
 * Reads one criterion from an XML element: the element's text becomes the value, and the metric,
 * condition and type come from its attributes.
 */
package app.display2;

import org.w3c.dom.Element;

public final class Criteria {
	public String metric;
	public String type;
	public String condition;
	public String value;
	
	public static Criteria parse(Element element) {
		Criteria criteria = new Criteria();
		criteria.value = element.getTextContent();
		criteria.metric = element.getAttribute("metric");
		criteria.condition = element.getAttribute("condition");
		criteria.type = element.getAttribute("type");
		return criteria;
	}
}
