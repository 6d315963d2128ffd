#!/usr/bin/env bash
# Build helper: a self-signed certificate for the site server stand-in (stubs/site), under the names that
# stubs/hosts points at this machine: server.p12 for the server, trust.p12 for the app's side. $1 folder, $2 password.
set -e
mkdir -p "$1"
cd "$1"
[ -f trust.p12 ] && exit 0
keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.portal.example \
  -ext SAN=dns:www.portal.example,dns:www.service.example -keystore server.p12 -storetype PKCS12 -storepass "$2" -noprompt
keytool -exportcert -alias site -keystore server.p12 -storepass "$2" -file site.cer
keytool -importcert -alias site -file site.cer -keystore trust.p12 -storetype PKCS12 -storepass "$2" -noprompt
