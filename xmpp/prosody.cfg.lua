-- Prosody for trying renvaLia and for its tests: 127.0.0.1 port 5222, no TLS, legacy login.
-- Start it from this folder (./start), so that data_path finds data/.
run_as_root = true
data_path = "data"
log = { info = "*console" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
modules_enabled = { "roster"; "presence"; "legacyauth" }
modules_disabled = { "s2s"; "offline" }

VirtualHost "localhost"
