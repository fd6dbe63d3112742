#!/usr/bin/env bash
# Run by Maven (antrun, generate-test-resources) with the folder to fill as $1. Makes what points
# the app's fixed https host names at the stand-in server on this machine: a hosts file for
# -Djdk.net.hosts.file, a CA, a server key store (leaf signed by the CA + the CA) and a trust store
# with the CA only, for -Djavax.net.ssl.trustStore. Kept when present.
set -euo pipefail
d=$1
hosts="app-updates.example commandcenter.example logs.example api.myquran.com api.aladhan.com api.open-meteo.com localhost"
mkdir -p "$d"
{ for h in $hosts $(hostname); do echo "127.0.0.1 $h"; done; } > "$d/hosts"
[ -f "$d/trust.p12" ] && [ -f "$d/server.p12" ] && exit 0
rm -f "$d"/*.p12 "$d"/*.pem
pw=standin
k() { local out; out=$(keytool "$@" -storetype PKCS12 -storepass "$pw" -keypass "$pw" 2>&1) || { echo "$out" >&2; exit 1; }; }
san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done); san=${san%,}
k -genkeypair -alias ca -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=QuasaTro stand-in CA" -ext bc:c -keystore "$d/ca.p12"
k -exportcert -rfc -alias ca -keystore "$d/ca.p12" -file "$d/ca.pem"
k -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost" -keystore "$d/server.p12"
keytool -certreq -alias server -keystore "$d/server.p12" -storepass "$pw" -file "$d/server.csr"
k -gencert -rfc -alias ca -keystore "$d/ca.p12" -infile "$d/server.csr" -outfile "$d/server.pem" \
  -validity 3650 -ext "SAN=$san" -ext eku=serverAuth -ext ku:c=digitalSignature,keyEncipherment
k -importcert -noprompt -alias ca -file "$d/ca.pem" -keystore "$d/server.p12"
k -importcert -alias server -file "$d/server.pem" -keystore "$d/server.p12"
k -importcert -noprompt -alias ca -file "$d/ca.pem" -keystore "$d/trust.p12"
rm -f "$d/server.csr"
