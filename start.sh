#!/usr/bin/env bash
# The start: ./start.sh [FILE]. Launches UnityPlayerActivity under Robolectric and calls the bridge
# for each line `Name {json}` of FILE (or of standard input), printing each answer and every
# message sent to Unity.
set -euo pipefail
cd "$(dirname "$0")"
file=${1:-}
if [ -z "$file" ]; then
  file=$(mktemp)
  cat > "$file"
fi
mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dstart.file="$(realpath "$file")"
