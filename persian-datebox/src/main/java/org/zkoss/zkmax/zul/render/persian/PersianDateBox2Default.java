package org.zkoss.zkmax.zul.render.persian;

import java.io.IOException;
import java.io.Writer;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.render.ComponentRenderer;
import org.zkoss.zul.persian.PersianDateBox;

/**
 * Writes one text input whose id is the component uuid, plus a clear image only when the box is
 * editable.
 * Both ids come from the component uuid, so client script can link them.
 */
public class PersianDateBox2Default implements ComponentRenderer {

	@Override
	public void render(Component comp, Writer out) throws IOException {
		PersianDateBox self = (PersianDateBox) comp;
		 Execution exec = Executions.getCurrent();
		String uuid = self.getUuid();
		out.write("<div zindex=\"100000\">");
		// The uuid is the input id and is also passed as inputField and button below, so the popup
		// binds to and opens from this same input.
		out.write("<input id=\"" + uuid + "\" ");
		// Names the client-side script type that binds to this input.
		out.write(" z.type=\"comp.pcal.pDtbox\" ");
		out.write(self.getOuterAttrs());
		out.write(self.getInnerAttrs());
		out.write(" type=\"text\" ");
		out.write("/>");
		// Either disabled or readonly hides the clear image.
		boolean ro = (self.isDisabled() || self.isReadonly());
		// button that clears the input
		if (!ro) {
				out.write("<img ");
				// The image id wraps the uuid, e.g. uuid "z_ab" gives "img_z_ab_btn".
				out.write("id=\"img_" + uuid + "_btn\"");
				out.write(" onclick=\"");
				// Passes the same uuid that was written as the input id.
				out.write(String.format(
						"zkpDtbox.emptyInput('%s')", uuid));
				out.write("\" ");
				out.write(" src=\"");
				out.write(exec.encodeURL("~./img/remove.png"));
				out.write("\" />");
			} 
		// The script is written after the input so the element already exists when Calendar.setup
		// runs.
		out.write("</div>");
		// attaches the jalali calendar popup to the input
		out.write("<script type=\"text/javascript\">"
						+ "Calendar.setup({inputField     :\"" + uuid + "\","
						+ "button         :\"" + uuid + "\","
						+ "ifFormat       :    \"%Y/%m/%d\","
						+ "dateType\t   :\t'jalali',"
						+ "weekNumbers    : false"
						+ "});"
						+ "</script>");

	}
}
