# Stand-in for a charger (a device, not rebuilt). Usage: charger.py PORT MESSAGE IP SERIAL MODEL
import socket
import sys

port, message, ip, serial, model = sys.argv[1:6]
sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
sock.bind(("", int(port)))
while True:
    data, sender = sock.recvfrom(1024)
    if data.decode(errors="replace") == message:
        sock.sendto(f"{ip},{serial},{model}".encode(), sender)
