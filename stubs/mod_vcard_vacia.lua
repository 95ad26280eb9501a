-- Part of the XMPP server stand-in: a user's request for their own vCard is answered with an empty
-- vCard while none is stored (XEP-0054 allows this or item-not-found; prosody's mod_vcard gives the
-- latter, which the app's profile editing does not expect). Stored vCards go on to mod_vcard.
local st = require "util.stanza";
local jid = require "util.jid";
local vcards = module:open_store("vcard");

module:hook("iq/bare/vcard-temp:vCard", function(event)
	local session, stanza = event.origin, event.stanza;
	local propio = stanza.attr.type == "get" and (not stanza.attr.to or jid.bare(stanza.attr.to) == jid.bare(session.full_jid or ""));
	if not propio or vcards:get(session.username) then return; end
	session.send(st.reply(stanza):tag("vCard", { xmlns = "vcard-temp" }));
	return true;
end, 10);
