#!/bin/sh
# Starts the patching command from the tool folder of a home: <home>/opatchauto/bin.
BIN_DIR=$(cd "$(dirname "$0")" && pwd)
. "$BIN_DIR/opatchautoEnv.sh"
exec "$JAVA" -cp "$OPATCHAUTO_CLASSPATH" "-DOPatchAuto.HOME=$OPATCHAUTO_HOME" com.oracle.glcm.patch.auto.OPatchAuto "$@"
