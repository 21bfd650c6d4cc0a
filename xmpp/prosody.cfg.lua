-- Prosody configuration for the product chat's XMPP server, as chatUtil/Const names it: port 5222,
-- domain "chatserver", rooms <room>@conference.chatserver. xmpp/prosody.sh runs it with XMPP_DIR set;
-- data, pid file and log go under that directory. Loopback only: no s2s, no http.
run_as_root = true
data_path = ENV_XMPP_DIR .. "/data"
pidfile = "prosody.pid" -- under data_path
log = { info = ENV_XMPP_DIR .. "/data/prosody.log" }
certificates = ENV_XMPP_DIR .. "/data" -- none: no TLS is offered

c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "posix", "legacyauth", "register", "roster", "disco", "ping" }
modules_disabled = { "s2s", "s2s_auth_certs" }

-- The app logs in with SASL off (jabber:iq:auth, plain password) and registers in band, unencrypted.
authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true

VirtualHost "chatserver"

Component "conference.chatserver" "muc"
	muc_room_locking = false -- a room someone joins is open at once; the app never configures rooms
