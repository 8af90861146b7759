#!/bin/sh
# Copies the tool folder of the home $1 to $2/opatchauto, so that it runs from a writable place.
mkdir -p "$2" && cp -R "$1/opatchauto" "$2/"
