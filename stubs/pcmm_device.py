#!/usr/bin/env python3
"""Stand-in for the PCMM module on a serial line: a pseudo-terminal, not the real device.

Usage: pcmm_device.py PATH
Makes PATH a symbolic link to the pseudo-terminal's slave end and prints PATH. It answers the
hello (0x69 and the key 32589123 as four bytes, most significant first) with '1', and nothing
before it; after the 0x36 that follows, it sends back every byte it receives. Runs until ended.
"""
import os
import sys
import tty

HELLO = bytes([0x69]) + (32589123).to_bytes(4, "big")
READY = 0x36


def main():
    path = sys.argv[1]
    master, slave = os.openpty()  # the slave stays open here, so the master reads on when a caller closes it
    tty.setraw(slave)
    if os.path.lexists(path):
        os.remove(path)
    os.symlink(os.ttyname(slave), path)
    print(path, flush=True)
    seen = b""
    echo = False
    while True:
        data = os.read(master, 1024)
        if echo:
            os.write(master, data)
            continue
        for i, byte in enumerate(data):
            if seen == HELLO:
                if byte == READY:
                    echo = True
                    os.write(master, data[i + 1:])
                    break
            else:
                seen = (seen + bytes([byte]))[-len(HELLO):]
                if seen == HELLO:
                    os.write(master, b"1")


if __name__ == "__main__":
    main()
