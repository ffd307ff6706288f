# Sourced by test.sh and start.sh: starts the backend stand-in (stubs/Backend.java) on
# 127.0.0.1:4806 unless one is listening already, and stops it when the calling script ends.
if ! (exec 3<>/dev/tcp/127.0.0.1/4806) 2>/dev/null; then
  mkdir -p target
  mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/backend.cp \
    -DincludeArtifactIds=jackson-databind,jackson-core,jackson-annotations
  java -cp "$(cat target/backend.cp)" stubs/Backend.java > target/backend.log 2>&1 &
  backend_pid=$!
  trap 'kill $backend_pid 2>/dev/null; wait $backend_pid 2>/dev/null || true' EXIT
  for _ in $(seq 1 100); do
    (exec 3<>/dev/tcp/127.0.0.1/4806) 2>/dev/null && break
    sleep 0.2
  done
fi
