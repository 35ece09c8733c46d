-- Stand-in XMPP server configuration (Debian's prosody 0.12) for the app's tests and start
-- command. start.sh writes the runtime part (paths, certificate, plugin path) and includes this
-- file from it; see start.sh.

-- c2s only, on loopback; no server-to-server.
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1", "::1" }
modules_disabled = { "s2s" }

-- STARTTLS required; SASL PLAIN against plain-stored passwords, allowed once TLS is up.
-- SCRAM is not offered, so Smack (which would prefer SCRAM-SHA-1) logs in with PLAIN as the app
-- intends.
c2s_require_encryption = true
allow_unencrypted_plain_auth = false
authentication = "internal_plain"
disable_sasl_mechanisms = { "DIGEST-MD5", "SCRAM-SHA-1", "SCRAM-SHA-256" }
storage = "internal"

-- In-band registration (XEP-0077) from this machine only: the backend stand-in creates the
-- members' accounts and the service account oasis-service@localhost this way.
allow_registration = true
allowlist_registration_only = true
registration_allowlist = { "127.0.0.1", "::1" }

modules_enabled = {
	"roster";         -- roster, group moves, subscriptions
	"saslauth";
	"tls";
	"disco";
	"ping";
	"register";
	"privacy_lists";  -- jabber:iq:privacy (prosody-modules)
	"legacy_chat";    -- urn:xmpp:archive, XEP-0013 offline messages (this folder)
}

VirtualHost "localhost"
