// Stand-in for the jQuery library in the stub theme of the example show iabevents: only the
// $(selector) calls the app makes in its pages ($('form').submit()), with each() and val().
(function () {
	function Wrapped(nodes) {
		this.nodes = nodes;
		this.length = nodes.length;
	}
	Wrapped.prototype.each = function (fn) {
		for (var i = 0; i < this.nodes.length; i++) {
			fn.call(this.nodes[i], i, this.nodes[i]);
		}
		return this;
	};
	Wrapped.prototype.submit = function () {
		return this.each(function () {
			if (typeof this.submit === 'function') {
				this.submit();
			}
		});
	};
	Wrapped.prototype.val = function () {
		return this.nodes.length > 0 ? this.nodes[0].value : undefined;
	};
	window.$ = window.jQuery = function (selector) {
		var nodes = typeof selector === 'string' ? document.querySelectorAll(selector) : [selector];
		return new Wrapped(Array.prototype.slice.call(nodes));
	};
})();
