# The environment of opatchauto.sh, which sets BIN_DIR: the home, the Java command and the class
# path (the jars in <home>/opatchauto/lib unless OPATCHAUTO_CLASSPATH is set).
OPATCHAUTO_HOME=$(cd "$BIN_DIR/../.." && pwd)
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
OPATCHAUTO_CLASSPATH="${OPATCHAUTO_CLASSPATH:-$BIN_DIR/../lib/*}"
