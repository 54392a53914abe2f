package org.zkoss.zkmax.zul.render.persian;

import java.io.IOException;
import java.io.Writer;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.render.ComponentRenderer;
import org.zkoss.zul.persian.PersianDateBox;

/**
 * Writes the text input and then an image that clears it. Both ids come from the component uuid,
 * so client script can link them.
 */
public class PersianDateBox2Default implements ComponentRenderer {
	public void render(Component comp, Writer out) throws IOException {
		PersianDateBox self = (PersianDateBox) comp;
		final Execution exec = Executions.getCurrent();

		String uuid = self.getUuid();

		out.write("<input id=\"" + self.getUuid() + "\" ");
		// Names the client-side script type that binds to this input.
		out.write(" z.type=\"comp.pcal.pDtbox\" ");
		out.write(self.getOuterAttrs());
		out.write(self.getInnerAttrs());
		out.write(" type=\"text\" ");
		out.write("/>");
		{ // The button
			out.write("<img ");
			out.write("id=\"img_" + uuid + "_btn" + "\"");
			out.write(" onclick=\"");
			// The uuid passed here is the input's id, so a click empties that input.
			out.write(String.format("zkpDtbox.emptyInput('%s')", uuid));
			out.write("\" ");
			out.write(" src=\"");
			out.write(exec.encodeURL("~./img/remove.png"));
			out.write("\" />");
		}
	}
}
