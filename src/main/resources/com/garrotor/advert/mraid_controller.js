/*
 * MRAID controller: the page side of the SDK's MRAID bridge. It defines window.mraid, whose
 * methods call the Java object added as window.inova_android_mraid, and whose notify* methods the
 * bridge calls (through javascript: URLs) to fire the MRAID events to the ad's listeners.
 * Properties and sizes cross the bridge as JSON strings. This file is put inline into a script
 * element, so it must never contain a closing script tag.
 */
(function() {
	if (window.mraid) {
		return;
	}
	var bridge = window.inova_android_mraid;
	var EVENTS = ['ready', 'error', 'stateChange', 'viewableChange', 'sizeChange'];
	var listeners = {};

	function parse(json) {
		if (!json) {
			return null;
		}
		try {
			return JSON.parse(json);
		} catch (e) {
			return null;
		}
	}

	function text(value) {
		return (value === undefined || value === null) ? null : String(value);
	}

	function fire(event, args) {
		var list = listeners[event];
		if (!list) {
			return;
		}
		// A copy, so listeners may remove themselves while the event is fired.
		list = list.slice();
		for (var i = 0; i < list.length; i++) {
			try {
				list[i].apply(window, args);
			} catch (e) {
				if (window.console) {
					console.log('mraid ' + event + ' listener failed: ' + e);
				}
			}
		}
	}

	window.mraid = {
		getVersion: function() {
			return bridge.getVersion();
		},
		getState: function() {
			return bridge.getState();
		},
		getPlacementType: function() {
			return bridge.getPlacementType();
		},
		isViewable: function() {
			return bridge.isViewable();
		},

		addEventListener: function(event, listener) {
			if (EVENTS.indexOf(event) < 0) {
				fire('error', ['Unknown event: ' + event, 'addEventListener']);
				return;
			}
			if (typeof listener !== 'function') {
				fire('error', ['Listener is not a function', 'addEventListener']);
				return;
			}
			var list = listeners[event] || (listeners[event] = []);
			if (list.indexOf(listener) < 0) {
				list.push(listener);
			}
			bridge.onAddEventListener();
		},
		/* Without a listener, all listeners of the event are removed. */
		removeEventListener: function(event, listener) {
			var list = listeners[event];
			if (!list) {
				return;
			}
			if (listener === undefined || listener === null) {
				delete listeners[event];
			} else {
				var index = list.indexOf(listener);
				if (index >= 0) {
					list.splice(index, 1);
				}
			}
			bridge.onRemoveEventListener();
		},

		open: function(url) {
			bridge.open(text(url));
		},
		close: function() {
			bridge.close();
		},
		/* Without a URL the ad itself is expanded; with one, that page is shown expanded. */
		expand: function(url) {
			if (url === undefined || url === null) {
				bridge.expand();
			} else {
				bridge.expand(String(url));
			}
		},
		resize: function() {
			bridge.resize();
		},
		useCustomClose: function(useCustom) {
			bridge.useCustomClose(!!useCustom);
		},

		getExpandProperties: function() {
			return parse(bridge.getExpandProperties());
		},
		setExpandProperties: function(properties) {
			bridge.setExpandProperties(JSON.stringify(properties));
		},
		getResizeProperties: function() {
			return parse(bridge.getResizeProperties());
		},
		setResizeProperties: function(properties) {
			bridge.setResizeProperties(JSON.stringify(properties));
		},
		getOrientationProperties: function() {
			return parse(bridge.getOrientationProperties());
		},
		setOrientationProperties: function(properties) {
			bridge.setOrientationProperties(JSON.stringify(properties));
		},

		getMaxSize: function() {
			return parse(bridge.getMaxSize());
		},
		getScreenSize: function() {
			return parse(bridge.getScreenSize());
		},
		getCurrentPosition: function() {
			return parse(bridge.getCurrentPosition());
		},
		getDefaultPosition: function() {
			return parse(bridge.getDefaultPosition());
		},

		supports: function(feature) {
			return bridge.supports(String(feature));
		},
		storePicture: function(uri) {
			bridge.storePicture(text(uri));
		},
		createCalendarEvent: function(parameters) {
			bridge.createCalendarEvent(JSON.stringify(parameters));
		},
		playVideo: function(url) {
			bridge.playVideo(text(url));
		},

		/* Called by the bridge. */
		notifyReadyEventListeners: function() {
			fire('ready', []);
		},
		notifyErrorEventListeners: function(message, action) {
			fire('error', [message, action]);
		},
		notifyStateChangeEventListeners: function(state) {
			fire('stateChange', [state]);
		},
		notifyViewableChangeEventListeners: function(viewable) {
			fire('viewableChange', [viewable]);
		},
		notifySizeChangeEventListeners: function(width, height) {
			fire('sizeChange', [width, height]);
		}
	};
})();
