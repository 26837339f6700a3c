#!/bin/bash
# Stand-in for the XMPP server the app signs in to (talk.google.com:5222): Debian's prosody on
# 127.0.0.1:5222 only, run as user prosody with its config and data in a temporary folder; no TLS
# required, plain authentication allowed, no server-to-server links, one virtual host.
# The JVM reaches it as talk.google.com through -Djdk.net.hosts.file=stubs/hosts.
#
# Test account (the parent app and the baby-unit stand-in share it; the parent signs in with
# resource vb1.mama, the baby with vb1.baby):
#     mama@example.com   password: lullaby
# The login name is the full address; mod_auth_plain_fulljid.lua (here) lets prosody take it.
#
# Usage: stubs/xmpp/start.sh        (as root; needs the Debian package prosody)
#        stubs/xmpp/stop.sh
# Prints the server's pid and folder; both are kept in $XMPP_STATE (default /tmp/vb-xmpp.state).
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
STATE=${XMPP_STATE:-/tmp/vb-xmpp.state}
DOMAIN=example.com
PORT=5222

port_answers() {
	(exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null
}

if [ -f "$STATE" ]; then
	read -r OLD_PID OLD_DIR < "$STATE" || true
	if [ -n "$OLD_PID" ] && kill -0 "$OLD_PID" 2>/dev/null; then
		echo "xmpp: already running: pid $OLD_PID dir $OLD_DIR"
		exit 0
	fi
	case "$OLD_DIR" in /tmp/vb-xmpp.*) rm -rf "$OLD_DIR" ;; esac
	rm -f "$STATE"
fi
if port_answers; then
	echo "xmpp: port $PORT on 127.0.0.1 is taken by something else" >&2
	exit 1
fi

DIR=$(mktemp -d /tmp/vb-xmpp.XXXXXX)
mkdir -p "$DIR/data" "$DIR/modules" "$DIR/certs"
cp "$HERE/mod_auth_plain_fulljid.lua" "$DIR/modules/"
cat > "$DIR/prosody.cfg.lua" <<CFG
pidfile = "$DIR/prosody.pid"
data_path = "$DIR/data"
plugin_paths = { "$DIR/modules" }
log = { info = "$DIR/prosody.log"; error = "$DIR/prosody.err" }
interfaces = { "127.0.0.1" }
c2s_ports = { $PORT }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "plain_fulljid"
storage = "internal"
modules_enabled = { "roster", "saslauth", "disco", "ping", "posix" }
modules_disabled = { "s2s", "tls" }
VirtualHost "$DOMAIN"
CFG
chown -R prosody:prosody "$DIR"
chmod 755 "$DIR"

runuser -u prosody -- prosodyctl --config "$DIR/prosody.cfg.lua" register mama "$DOMAIN" lullaby

runuser -u prosody -- prosody -D --config "$DIR/prosody.cfg.lua" </dev/null >"$DIR/stdout.log" 2>&1

for i in $(seq 1 100); do
	if port_answers && [ -s "$DIR/prosody.pid" ]; then
		PID=$(cat "$DIR/prosody.pid")
		echo "$PID $DIR" > "$STATE"
		echo "xmpp: prosody pid $PID dir $DIR on 127.0.0.1:$PORT, host $DOMAIN"
		exit 0
	fi
	sleep 0.1
done
echo "xmpp: prosody did not answer on port $PORT; see $DIR" >&2
cat "$DIR/stdout.log" "$DIR/prosody.err" 2>/dev/null >&2 || true
exit 1
