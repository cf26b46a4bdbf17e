// Stub theme for the example show iabevents: the page functions the app calls in its template
// pages (Template, Survey, Dashboard, Help). The app reaches them with "javascript:" URLs; the
// page reaches the app through the "Android" object and app-scheme links.

function hasClass(el, name) {
	return (' ' + el.className + ' ').indexOf(' ' + name + ' ') >= 0;
}

function addClass(el, name) {
	if (!hasClass(el, name)) {
		el.className = (el.className ? el.className + ' ' : '') + name;
	}
}

function removeClass(el, name) {
	el.className = (' ' + el.className + ' ').replace(' ' + name + ' ', ' ').replace(/^\s+|\s+$/g, '');
}

function byId(id) {
	return document.getElementById(id);
}

function show(id, visible) {
	var el = byId(id);
	if (el) {
		el.style.display = visible ? '' : 'none';
	}
}

function setText(id, text) {
	var el = byId(id);
	if (el) {
		el.textContent = text;
	}
}

function setHref(id, url) {
	var el = byId(id);
	if (el && url) {
		el.setAttribute('href', url);
	}
}

var Template = {
	initialForm: null,

	// The link of a list item (id "btn_<id>"), or the element with that id.
	button: function (id) {
		return byId('btn_' + id) || byId(id);
	},

	setButtonLoading: function (id, loading, done) {
		var el = Template.button(id);
		if (!el) {
			return;
		}
		removeClass(el, 'loading');
		removeClass(el, 'download');
		removeClass(el, 'disclosed');
		addClass(el, loading ? 'loading' : (done ? 'disclosed' : 'download'));
	},

	setAsDownloadButton: function (id) {
		Template.setButtonLoading(id, false, false);
	},

	setButtonStarred: function (id, starred) {
		var el = byId('fav_' + id);
		if (el) {
			if (starred) {
				addClass(el, 'selected');
			} else {
				removeClass(el, 'selected');
			}
		}
	},

	toggleSidebarItem: function (id, toggled, text) {
		var el = byId('sidebar_' + id);
		if (!el) {
			return;
		}
		if (toggled) {
			addClass(el, 'toggled');
		} else {
			removeClass(el, 'toggled');
		}
		var titles = el.getElementsByClassName('sidebar_title');
		if (titles.length > 0 && text !== undefined && text !== null) {
			titles[0].textContent = text;
		}
	},

	updateParagraph: function (id, html) {
		var el = byId(id);
		if (el) {
			el.innerHTML = html;
		}
	},

	// Shows the notes badge on the list item with this id.
	addNotesAdornment: function (id) {
		var item = byId(id);
		if (!item || item.getElementsByClassName('notes').length > 0) {
			return;
		}
		var link = byId('btn_' + id) || item;
		var holder = link.getElementsByClassName('adornments')[0];
		if (!holder) {
			holder = document.createElement('span');
			holder.className = 'adornments';
			link.appendChild(holder);
		}
		var badge = document.createElement('span');
		badge.className = 'adornment notes';
		holder.appendChild(badge);
	},

	toggleAccordion: function (button) {
		var list = button.nextElementSibling;
		while (list && list.tagName !== 'UL') {
			list = list.nextElementSibling;
		}
		if (list) {
			if (hasClass(list, 'open')) {
				removeClass(list, 'open');
			} else {
				addClass(list, 'open');
			}
		}
		return false;
	},

	formState: function () {
		var form = document.forms[0];
		if (!form) {
			return '';
		}
		var parts = [];
		for (var i = 0; i < form.elements.length; i++) {
			var el = form.elements[i];
			if (el.type === 'checkbox' || el.type === 'radio') {
				parts.push(el.id + '=' + el.checked);
			} else if (el.type !== 'submit') {
				parts.push(el.id + '=' + el.value);
			}
		}
		return parts.join('&');
	},

	// True when the user changed the form since the page was loaded.
	formHasChanged: function () {
		return Template.initialForm !== null && Template.formState() !== Template.initialForm;
	}
};

var Survey = {
	getAnswer: function (inputId) {
		var el = byId(inputId);
		return el ? el.value : '';
	},

	SetPhoto: function (path, fieldName) {
		var url = path.indexOf('/') === 0 ? 'file://' + path : path;
		var img = byId(fieldName + '_img');
		if (img) {
			img.src = url;
			img.style.display = '';
		}
		var input = byId(fieldName);
		if (input) {
			input.value = path;
		}
	}
};

var Dashboard = {
	showAlertsNotifications: function (visible) {
		show('alerts', visible);
	},

	// kind is "alerts" or "messages".
	setBadgeCount: function (kind, count) {
		setText(kind + '_badge', count > 0 ? String(count) : '');
		show(kind + '_badge', count > 0);
	},

	setCurrentAlert: function (url, title, info, unread) {
		setHref('alerts', url);
		setText('alert_title', title);
		setText('alert_info', info);
		Dashboard.setBadgeCount('alerts', unread);
	},

	showMessageNotifications: function (visible) {
		show('messages', visible);
	},

	setMessageCount: function (url, count) {
		setHref('messages', url);
		Dashboard.setBadgeCount('messages', count);
	},

	showScheduleNotifications: function (visible) {
		show('schedule', visible);
	},

	setUpcomingSchedule: function (url, title, info) {
		setHref('schedule', url);
		setText('schedule_title', title);
		setText('schedule_info', info);
	},

	showFriendRequests: function (visible) {
		show('friend_requests', visible);
	},

	setFriendRequestCount: function (url, count) {
		setHref('friend_requests', url);
		setText('friend_request_count', count > 0 ? String(count) : '');
	},

	showAds: function (visible) {
		show('ad_banner', visible);
	},

	changeAd: function (imageUrl, clickUrl) {
		var img = byId('ad_image');
		if (img) {
			img.src = imageUrl;
		}
		setHref('ad_link', clickUrl);
	},

	showSyncBanner: function (visible, message, url) {
		setText('sync_banner_text', message);
		setHref('sync_banner_link', url);
		show('sync_banner', visible);
	}
};

var Help = {
	loaded: false,

	isLoaded: function () {
		return Help.loaded;
	},

	// The close buttons open this URL, which tells the app to close the overlay.
	setCloseCallback: function (url) {
		var links = document.getElementsByClassName('help_close');
		for (var i = 0; i < links.length; i++) {
			links[i].setAttribute('href', url);
		}
	}
};

document.addEventListener('DOMContentLoaded', function () {
	Template.initialForm = Template.formState();
	Help.loaded = true;
});
