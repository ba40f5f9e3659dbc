#!/usr/bin/env bash
# Stand-in for the user's PKCS#11 token (smart card): makes a fresh Debian SoftHSM2 token, a real
# PKCS#11 software token, in the folder of the file that SOFTHSM2_CONF names. The token holds one
# RSA key and a self-signed certificate under the same CKA_ID; the certificate's subjectAltName has
# the ICP-Brasil otherName 2.16.76.1.3.1 (birth date, CPF, more digits) and an e-mail.
# Needs the Debian packages softhsm2, opensc (pkcs11-tool) and openssl.
# Usage: SOFTHSM2_CONF=/some/dir/softhsm2.conf bash stubs/softhsm-token.sh   (user PIN: 1234)
set -eu
: "${SOFTHSM2_CONF:?set SOFTHSM2_CONF to the config file to write}"
LIB=/usr/lib/softhsm/libsofthsm2.so
PIN=1234
BIRTH=01021980 CPF=12345678909 EMAIL=titular@example.com
dir=$(dirname "$SOFTHSM2_CONF")
rm -rf "$dir/tokens" && mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\n' "$dir" >"$SOFTHSM2_CONF"
softhsm2-util --init-token --free --label Titular --so-pin 12345678 --pin "$PIN" >/dev/null
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Titular de Teste:$CPF" \
  -addext "subjectAltName=otherName:2.16.76.1.3.1;OCT:$BIRTH${CPF}00000000000000000000000,email:$EMAIL" \
  -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
openssl x509 -in "$dir/cert.pem" -outform DER -out "$dir/cert.der"
softhsm2-util --import "$dir/key.pem" --token Titular --label titular --id 01 --pin "$PIN" >/dev/null
pkcs11-tool --module "$LIB" --token-label Titular --login --pin "$PIN" \
  --write-object "$dir/cert.der" --type cert --id 01 --label titular >/dev/null
rm -f "$dir/key.pem"
echo "SoftHSM2 token 'Titular' ready in $dir/tokens (user PIN $PIN)"
