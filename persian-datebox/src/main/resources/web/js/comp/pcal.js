/* pcal.js
	Client part of the Persian date box (z.type "comp.pcal.pDtbox"): its input is handled as a
	ZK text box, a value set on the server ("z.value") is shown, a day picked in the calendar
	popup is sent as a change, and the clear image empties the input.
*/
zk.load("zul.vd");

zkpDtbox = {};
zkpDtbox.init = function (cmp) {
	zkTxbox.init(cmp);
	zk.listen(cmp, "change", function () {zkTxbox.onupdate(cmp);});
};
zkpDtbox.cleanup = zkpDtbox.onHide = function (cmp) {
	zkTxbox.cleanup(cmp);
};
zkpDtbox.setAttr = function (cmp, nm, val) {
	if ("z.value" == nm) {
		cmp.value = cmp.defaultValue = val;
		return true;
	}
	return false;
};
/** Empties the input whose id is uuid and sends the change to the server. */
zkpDtbox.emptyInput = function (uuid) {
	var inp = $e(uuid);
	inp.value = "";
	zkTxbox.onupdate(inp);
};
