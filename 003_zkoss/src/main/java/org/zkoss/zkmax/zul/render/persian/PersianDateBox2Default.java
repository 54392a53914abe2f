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
 */
public class PersianDateBox2Default implements ComponentRenderer {

	@Override
	public void render(Component comp, Writer out) throws IOException {
		PersianDateBox self = (PersianDateBox) comp;
		 Execution exec = Executions.getCurrent();
		String uuid = self.getUuid();
		out.write("<input id=\""
				+ new StringBuilder(String.valueOf(self.getUuid())).append("\" ").toString());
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
				out.write(new StringBuilder("id=\"").append("img_")
						.append(uuid).append("_btn").append("\"")
						.toString());
				out.write(" onclick=\"");
				// Passes the same uuid that was written as the input id.
				out.write(String.format(
						"zkpDtbox.emptyInput('%s')", uuid));
				out.write("\" ");
				out.write(" src=\"");
				out.write(exec.encodeURL("~./img/remove.png"));
				out.write("\" />");
			} 
		
		
		

	}
}
