#!/bin/bash
# Builds the stand-in native libraries (see the files beside this one) into the folder given.
set -e
mkdir -p "$1"
