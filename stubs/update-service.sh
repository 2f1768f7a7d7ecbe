#!/usr/bin/env bash
# Stand-in for the portal's download service, which can't be reached from here. It builds
# stubs/DesktopClient.java into a client jar, writes the release record for exactly that jar, and
# serves both over HTTP on 127.0.0.1 only. Usage: stubs/update-service.sh PORT
set -eu
port=${1:?usage: stubs/update-service.sh PORT}
cd "$(dirname "$0")/.."
work=target/stub-service
rm -rf "$work"
mkdir -p "$work/classes" "$work/site/downloads"
javac --release 11 -d "$work/classes" stubs/DesktopClient.java
# A fixed date keeps the jar, and so the release, the same until the client's source changes.
jar --create --file "$work/client.jar" --date=2026-01-01T00:00:00Z \
	--main-class net.renrilix.launcher.DesktopClient -C "$work/classes" .
sha256=$(sha256sum "$work/client.jar" | cut -c1-64)
name=/downloads/unsealed_rs-browser-${sha256:0:12}.jar
cp "$work/client.jar" "$work/site$name"
printf 'jar=%s\nsha256=%s\nbytes=%s\n' "$name" "$sha256" "$(wc -c < "$work/client.jar")" \
	> "$work/site/downloads/client-release.txt"
echo "Serving release $sha256 on http://127.0.0.1:$port"
# Files only: folders and everything else answer 404.
exec python3 -c '
import functools, http.server, os, sys
class Handler(http.server.SimpleHTTPRequestHandler):
	def do_GET(self):
		if os.path.isfile(self.translate_path(self.path)):
			super().do_GET()
		else:
			self.send_error(404)
http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])),
	functools.partial(Handler, directory=sys.argv[2])).serve_forever()
' "$port" "$work/site"
