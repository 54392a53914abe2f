package org.zkoss.zkmax.zul.render.persian;

import java.io.IOException;
import java.io.Writer;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.render.ComponentRenderer;
import org.zkoss.zul.persian.PersianDateBox;

public class PersianDateBox2Default implements ComponentRenderer{

	@Override
	public void render(Component comp, Writer out) throws IOException {

		PersianDateBox self = (PersianDateBox)comp;
		Executions.getCurrent();
		String uuid = self.getUuid();
		out.write("<div zindex=\"100000\">");
		// The uuid is the input id and is also passed as inputField and button below, so the popup
		// binds to and opens from this same input.
		out.write("<input id=\"" + self.getUuid()+ "\"");
		out.write(" z.type=\"comp.pcal.pDtbox\"");
		out.write(self.getOuterAttrs() + self.getInnerAttrs());
		out.write(" type=\"text\" ");
		out.write("/>");
		// The script is written after the input so the element already exists when Calendar.setup
		// runs.
		out.write("</div>");
		// attaches the jalali calendar popup to the input
		out.write(new StringBuilder("<script type=\"text/javascript\">")
						.append("Calendar.setup({inputField     :\"")
						.append(uuid).append("\",")
						.append("button         :").append("\"" + uuid + "\",")
						.append("ifFormat       :    \"%Y/%m/%d\",")
						.append("dateType\t   :\t'jalali',")
						.append("weekNumbers    : false")
						.append("});")
					    .append("</script>").toString());

	}

}
