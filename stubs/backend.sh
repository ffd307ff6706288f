# Sourced by test.sh and start.sh: starts the backend stand-in on 127.0.0.1:4806 unless one is
# already listening, and stops it when the calling script ends.
if ! (exec 3<>/dev/tcp/127.0.0.1/4806) 2>/dev/null; then
  java stubs/Backend.java > backend.log 2>&1 &
  backend_pid=$!
  trap 'kill $backend_pid 2>/dev/null' EXIT
  for _ in $(seq 1 50); do
    (exec 3<>/dev/tcp/127.0.0.1/4806) 2>/dev/null && break
    sleep 0.2
  done
fi
