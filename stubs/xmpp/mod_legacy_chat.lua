-- Stand-in XMPP server module (prosody 0.12) for the app's tests and start command: what the
-- app's chat needs and prosody lacks.
--  * urn:xmpp:archive list / retrieve / remove; chat messages are archived as they pass.
--  * XEP-0013 offline messages: disco#items node http://jabber.org/protocol/offline, <offline>
--    view / remove. Offline messages go to mod_offline's store, keyed by a timestamp node.
--  * jabber:iq:privacy answers as the app reads them (mod_privacy_lists does the lists):
--    activating a missing list is a policy-violation, and set results carry the query back.

local st = require "util.stanza";
local jid_bare = require "util.jid".bare;
local jid_split = require "util.jid".split;
local now = require "util.time".now;
local filters = require "util.filters";
local user_exists = require "core.usermanager".user_exists;

local ARCHIVE = "urn:xmpp:archive";
local RSM = "http://jabber.org/protocol/rsm";
local OFFLINE = "http://jabber.org/protocol/offline";
local PRIVACY = "jabber:iq:privacy";
local RECEIPTS = "urn:xmpp:receipts";

local host = module.host;
local archive_store = module:open_store("chat_archive");
local offline_store = module:open_store("offline", "archive");
local user_sessions = prosody.hosts[host].sessions;

-- XEP-0082 time with milliseconds, e.g. 2024-05-01T10:00:00.123Z (the app parses .SSS'Z').
local function stamp(t)
	local s = math.floor(t);
	return os.date("!%Y-%m-%dT%H:%M:%S", s) .. (".%03dZ"):format(math.floor((t - s) * 1000));
end

local function rsm_max(query)
	local set = query:get_child("set", RSM);
	return set and tonumber(set:get_child_text("max"));
end

-- The app names the partner by bare JID or by username.
local function partner_jid(with)
	if not with or with == "" then return nil; end
	if not with:find("@", 1, true) then return with .. "@" .. host; end
	return jid_bare(with);
end

--- Archive ---

-- type 0 text, 1 image, 2 notification, as the app's chat listener tells them apart.
local function archived_content(stanza)
	local body = stanza:get_child_text("body");
	if body and body ~= "" then return 0, body; end
	local image = stanza:get_child_text("image", "http://lannorio.com/image");
	if image then return 1, image; end
	local notification = stanza:get_child_text("notification", "http://lannorio.com/notification");
	if notification then return 2, notification; end
end

local function add_to_archive(username, with, entry)
	local archive = archive_store:get(username) or {};
	local chat = archive[with] or {};
	chat[#chat + 1] = entry;
	archive[with] = chat;
	archive_store:set(username, archive);
end

-- A delivery receipt marks the message as received: its id is dropped from both archives.
local function mark_received(username, with, id)
	local archive = archive_store:get(username);
	local chat = archive and archive[with];
	if not chat then return; end
	for _, entry in ipairs(chat) do
		if entry.id == id then entry.id = nil; end
	end
	archive_store:set(username, archive);
end

local function archive_message(event)
	local origin, stanza = event.origin, event.stanza;
	if stanza.attr.type ~= "chat" or not origin.username or not stanza.attr.to then return; end
	local from = origin.username .. "@" .. origin.host;
	local to = jid_bare(stanza.attr.to);
	if to == from then return; end
	local to_node, to_host = jid_split(to);
	local local_peer = to_host == host and to_node and user_exists(to_node, host);

	local received = stanza:get_child("received", RECEIPTS);
	if received and received.attr.id then
		mark_received(origin.username, to, received.attr.id);
		if local_peer then mark_received(to_node, from, received.attr.id); end
		return;
	end

	local kind, content = archived_content(stanza);
	if not kind then return; end
	-- The id is kept only while a requested receipt is outstanding.
	local id = stanza:get_child("request", RECEIPTS) and stanza.attr.id or nil;
	local when = now();
	add_to_archive(origin.username, to, { when = when, dir = "to", type = kind, body = content, id = id });
	if local_peer then
		add_to_archive(to_node, from, { when = when, dir = "from", type = kind, body = content, id = id });
	end
end

module:hook("pre-message/bare", archive_message, 1);
module:hook("pre-message/full", archive_message, 1);

-- <chat with= start=> holding the last max entries as <from|to secs=><body type= id=>.
local function chat_element(with, entries, max)
	local first = 1;
	if max and #entries > max then first = #entries - max + 1; end
	local chat = st.stanza("chat", { xmlns = ARCHIVE, with = with });
	local start = entries[first] and entries[first].when;
	if start then chat.attr.start = stamp(start); end
	for i = first, #entries do
		local entry = entries[i];
		chat:tag(entry.dir, { secs = ("%d"):format(math.floor(entry.when - start)) })
			:tag("body", { type = ("%d"):format(entry.type), id = entry.id }):text(entry.body):up()
			:up();
	end
	return chat;
end

-- list: every conversation, newest first, each with its last max messages; with is the
-- partner's username, as the app's conversation list matches it against its roster.
module:hook("iq-get/self/" .. ARCHIVE .. ":list", function(event)
	local origin, stanza = event.origin, event.stanza;
	local max = rsm_max(stanza.tags[1]);
	local archive = archive_store:get(origin.username) or {};
	local partners = {};
	for with, entries in pairs(archive) do
		if #entries > 0 then partners[#partners + 1] = with; end
	end
	table.sort(partners, function(a, b)
		return archive[a][#archive[a]].when > archive[b][#archive[b]].when;
	end);
	local reply = st.reply(stanza):tag("list", { xmlns = ARCHIVE });
	for _, with in ipairs(partners) do
		reply:add_child(chat_element((jid_split(with)), archive[with], max));
	end
	origin.send(reply);
	return true;
end);

-- retrieve with=: the last max messages with that partner, oldest first.
module:hook("iq-get/self/" .. ARCHIVE .. ":retrieve", function(event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	local with = partner_jid(query.attr.with);
	if not with then
		origin.send(st.error_reply(stanza, "modify", "bad-request", "Missing 'with'"));
		return true;
	end
	local archive = archive_store:get(origin.username) or {};
	origin.send(st.reply(stanza):add_child(chat_element(query.attr.with, archive[with] or {}, rsm_max(query))));
	return true;
end);

-- remove with=: that partner's history; without with: the whole archive.
module:hook("iq-set/self/" .. ARCHIVE .. ":remove", function(event)
	local origin, stanza = event.origin, event.stanza;
	local with = partner_jid(stanza.tags[1].attr.with);
	local archive = archive_store:get(origin.username) or {};
	if with then archive[with] = nil; else archive = {}; end
	archive_store:set(origin.username, archive);
	origin.send(st.reply(stanza));
	return true;
end);

--- XEP-0013 offline messages ---

local last_node;
local function new_node()
	local t = now();
	local node = stamp(t);
	while node == last_node do
		t = t + 0.001;
		node = stamp(t);
	end
	last_node = node;
	return node, t;
end

-- Runs before mod_offline's handler and stores into the same store, so mod_offline's delivery on
-- initial presence still works; the key is the XEP-0013 node.
module:hook("message/offline/handle", function(event)
	local node, when = new_node();
	local ok = offline_store:append(event.username, node, event.stanza, math.floor(when), "");
	return ok and true or nil;
end, 1);

-- Disco items of the node: one item per stored message, node = key, name = sender.
module:hook("account-disco-items-node", function(event)
	local origin, stanza = event.origin, event.stanza;
	if event.node ~= OFFLINE or stanza.attr.to then return; end
	local iter = offline_store:find(origin.username);
	if iter then
		for key, message in iter do
			event.reply:tag("item", { jid = origin.username .. "@" .. host, node = key, name = message.attr.from }):up();
		end
	end
	event.exists = true;
	-- Headers asked before initial presence: no flood of offline messages on presence (XEP-0013).
	if not origin.presence then origin.offline_by_node = true; end
end);

module:hook("message/offline/broadcast", function(event)
	if event.origin.offline_by_node then return true; end
end, 1);

-- <offline><item action="view|remove" node=/></offline>; the app sends both as type get.
module:hook("iq/self/" .. OFFLINE .. ":offline", function(event)
	local origin, stanza = event.origin, event.stanza;
	if stanza.attr.type ~= "get" and stanza.attr.type ~= "set" then return; end
	for item in stanza.tags[1]:childtags("item") do
		local node = item.attr.node;
		if item.attr.action == "view" then
			local message = offline_store:get(origin.username, node);
			if not message then
				origin.send(st.error_reply(stanza, "cancel", "item-not-found", node));
				return true;
			end
			message:tag("offline", { xmlns = OFFLINE }):tag("item", { node = node }):up():up();
			message:tag("delay", { xmlns = "urn:xmpp:delay", from = host, stamp = node }):up();
			origin.send(message);
		elseif item.attr.action == "remove" then
			offline_store:delete(origin.username, { key = node });
		end
	end
	origin.send(st.reply(stanza));
	return true;
end);

--- jabber:iq:privacy as the app reads it ---

module:depends("privacy_lists");

module:hook("iq/bare/" .. PRIVACY .. ":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	if stanza.attr.to or stanza.attr.type ~= "set" then return; end
	local query = stanza.tags[1];
	local active = query:get_child("active");
	if active and active.attr.name then
		local privacy = user_sessions[origin.username] and user_sessions[origin.username].privacy_lists;
		if not (privacy and privacy.lists and privacy.lists[active.attr.name]) then
			origin.send(st.error_reply(stanza, "cancel", "policy-violation", "No such list: " .. active.attr.name));
			return true;
		end
	end
	origin.privacy_echo = origin.privacy_echo or {};
	origin.privacy_echo[stanza.attr.id] = st.clone(query);
end, 10);

local function echo_privacy_query(stanza, session)
	local echo = session.privacy_echo;
	if echo and stanza.name == "iq" and stanza.attr.id and echo[stanza.attr.id] then
		local query = echo[stanza.attr.id];
		echo[stanza.attr.id] = nil;
		if stanza.attr.type == "result" then stanza:add_child(query); end
	end
	return stanza;
end

local function add_echo_filter(session)
	filters.add_filter(session, "stanzas/out", echo_privacy_query);
end

filters.add_filter_hook(add_echo_filter);

function module.unload()
	filters.remove_filter_hook(add_echo_filter);
end
