#!/bin/bash
# Stops the XMPP server stand-in that start.sh started and removes its temporary folder.
STATE=${XMPP_STATE:-/tmp/vb-xmpp.state}
if [ ! -f "$STATE" ]; then
	echo "xmpp: not running (no $STATE)"
	exit 0
fi
read -r PID DIR < "$STATE"
if [ -n "$PID" ] && kill -0 "$PID" 2>/dev/null; then
	kill "$PID"
	for i in $(seq 1 50); do
		kill -0 "$PID" 2>/dev/null || break
		sleep 0.1
	done
fi
case "$DIR" in
	/tmp/vb-xmpp.*) rm -rf "$DIR" ;;
esac
rm -f "$STATE"
echo "xmpp: stopped pid $PID"
