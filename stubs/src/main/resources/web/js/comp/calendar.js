/* Stands in for the outside Jalali calendar script (calendar.js) whose Calendar.setup the Persian
	date box's renderer calls; ZK serves it as ~./js/comp/calendar.js from this jar.
	Calendar.setup({inputField, button, ifFormat, dateType, weekNumbers}): a click on the button
	element opens (or closes) a popup month of the Jalali (Solar Hijri) calendar under the input;
	a click on a day writes it into the input in ifFormat (%Y, %m and %d) and fires the input's
	change event. Only dateType 'jalali' without week numbers is drawn. Days are computed with
	the browser's Intl Persian calendar.
*/
var Calendar = {
	DAY: 86400000,
	WEEK: ["Sa", "Su", "Mo", "Tu", "We", "Th", "Fr"],
	FMT: new Intl.DateTimeFormat("en-u-ca-persian",
		{timeZone: "UTC", year: "numeric", month: "numeric", day: "numeric"}),

	/** [year, month, day] in the Jalali calendar of the time t (ms). */
	jalali: function (t) {
		var parts = Calendar.FMT.formatToParts(new Date(t)), r = {};
		for (var j = 0; j < parts.length; ++j)
			r[parts[j].type] = parseInt(parts[j].value, 10);
		return [r.year, r.month, r.day];
	},
	/** Noon (UTC) of the first day of the Jalali month m of year y. */
	monthStart: function (y, m) {
		var t = Date.UTC(y + 621, 2, 21, 12) + ((m - 1) * 31 - (m > 7 ? m - 7 : 0)) * Calendar.DAY,
			j;
		while ((j = Calendar.jalali(t))[0] != y || j[1] != m || j[2] != 1)
			t += (j[0] * 12 + j[1] < y * 12 + m ? 1 : -1) * Calendar.DAY;
		return t;
	},

	setup: function (p) {
		var inp = document.getElementById(p.inputField),
			btn = document.getElementById(p.button || p.inputField);
		btn.addEventListener("click", function () {
			if (Calendar.popup && Calendar.popup.input == inp) Calendar.hide();
			else Calendar.show(inp, p.ifFormat);
		});
	},
	show: function (inp, format) {
		var v = /^(\d+)\/(\d+)\//.exec(inp.value), now = Calendar.jalali(Date.now());
		if (v && v[2] >= 1 && v[2] <= 12) Calendar.draw(inp, format, +v[1], +v[2]);
		else Calendar.draw(inp, format, now[0], now[1]);
	},
	hide: function () {
		if (Calendar.popup) document.body.removeChild(Calendar.popup);
		Calendar.popup = null;
	},
	draw: function (inp, format, y, m) {
		Calendar.hide();
		var pop = Calendar.popup = document.createElement("div"),
			r = inp.getBoundingClientRect(),
			t = Calendar.monthStart(y, m),
			html = "<table style='border-collapse:collapse;font:12px sans-serif'><tr>"
				+ "<td class='prev' style='cursor:pointer'>&laquo;</td>"
				+ "<td colspan='5' style='text-align:center'>" + y + "/" + Calendar.pad(m) + "</td>"
				+ "<td class='next' style='cursor:pointer'>&raquo;</td></tr><tr>";
		for (var j = 0; j < 7; ++j) html += "<th>" + Calendar.WEEK[j] + "</th>";
		html += "</tr><tr>";
		var col = (new Date(t).getUTCDay() + 1) % 7; //Saturday first
		for (var j = 0; j < col; ++j) html += "<td></td>";
		for (var d = 1; Calendar.jalali(t)[1] == m; ++d, t += Calendar.DAY, col = (col + 1) % 7) {
			if (d > 1 && col == 0) html += "</tr><tr>";
			html += "<td class='day' style='cursor:pointer;text-align:right;padding:2px'>" + d + "</td>";
		}
		pop.innerHTML = html + "</tr></table>";
		pop.input = inp;
		pop.style.cssText = "position:absolute;z-index:100000;background:#fff;border:1px solid #888;"
			+ "left:" + (r.left + window.pageXOffset) + "px;top:" + (r.bottom + window.pageYOffset) + "px";
		pop.onclick = function (evt) {
			var c = evt.target.className;
			if (c == "prev") Calendar.draw(inp, format, m == 1 ? y - 1 : y, m == 1 ? 12 : m - 1);
			else if (c == "next") Calendar.draw(inp, format, m == 12 ? y + 1 : y, m == 12 ? 1 : m + 1);
			else if (c == "day") {
				inp.value = format.replace("%Y", y).replace("%m", Calendar.pad(m))
					.replace("%d", Calendar.pad(+evt.target.innerHTML));
				Calendar.hide();
				inp.dispatchEvent(new Event("change"));
			}
		};
		document.body.appendChild(pop);
	},
	pad: function (n) {
		return n < 10 ? "0" + n : "" + n;
	}
};
