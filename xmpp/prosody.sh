#!/usr/bin/env bash
# Runs the chat's XMPP server (prosody, xmpp/prosody.cfg.lua) in the background.
#   xmpp/prosody.sh start [DIR]   fresh DIR/data (default DIR /tmp/chat-xmpp; log DIR/data/prosody.log),
#                                 returns once it listens on 127.0.0.1:5222 (fails if another server holds the port)
#   xmpp/prosody.sh stop [DIR]    stops the server started with that DIR
set -euo pipefail
export XMPP_DIR="${2:-/tmp/chat-xmpp}"
pid="$XMPP_DIR/data/prosody.pid"
log="$XMPP_DIR/data/prosody.log"
case "${1:-}" in
start)
	rm -rf "$XMPP_DIR/data"
	mkdir -p "$XMPP_DIR/data"
	prosody --config "$(cd "$(dirname "$0")" && pwd)/prosody.cfg.lua" -D
	for i in $(seq 100); do
		if [ -s "$pid" ] && grep -qF "Activated service 'c2s' on [127.0.0.1]:5222" "$log" &&
			(exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
			exit 0
		fi
		sleep 0.1
	done
	echo "prosody did not start on 127.0.0.1:5222; see $log" >&2
	"$0" stop "$XMPP_DIR"
	exit 1
	;;
stop)
	if [ -s "$pid" ]; then
		p=$(cat "$pid")
		kill "$p" 2>/dev/null || true
		for i in $(seq 50); do
			kill -0 "$p" 2>/dev/null || exit 0
			sleep 0.1
		done
		kill -9 "$p" 2>/dev/null || true
	fi
	;;
*)
	echo "usage: $0 start|stop [DIR]" >&2
	exit 2
	;;
esac
