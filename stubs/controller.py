#!/usr/bin/env python3
"""A stand-in for the CNC motion controller, for trying the program without the device.

It is not the real controller: it opens a pseudo-terminal, links its slave to the path given
on the command line and answers the commands that the program sends there, from the state it
keeps in a folder. RAM files live in memory only; ROM files, the parameters and the tool list
persist in the folder.

    python3 stubs/controller.py /tmp/ttyCNC /tmp/cnc-state [--serial 4711]
"""
import argparse
import os
import select
import sys
import time
import tty

SOH, STX, EOT, ACK, NAK, CAN = 0x01, 0x02, 0x04, 0x06, 0x15, 0x18
EMPTY_DIRS = ("/ram/cncprg", "/rom/cncprg", "/rom/macro")


def crc16(data):
    """CRC-16 with polynomial 0x1021 and start value 0, as the YMODEM sender computes it."""
    crc = 0
    for byte in data:
        crc ^= byte << 8
        for _ in range(8):
            crc = ((crc << 1) ^ 0x1021) if crc & 0x8000 else crc << 1
            crc &= 0xFFFF
    return crc


class Controller:
    def __init__(self, fd, state, serial, ram, rom):
        self.fd = fd
        self.state = state
        self.serial = serial
        self.ram_size = ram
        self.rom_size = rom
        self.ram = {}
        self.pending = b""
        os.makedirs(os.path.join(state, "rom"), exist_ok=True)

    # --- input ---------------------------------------------------------------------------
    def read(self, n, timeout=10.0):
        """n bytes, or fewer when nothing more arrives within timeout seconds."""
        end = time.time() + timeout
        while len(self.pending) < n:
            left = end - time.time()
            if left <= 0 or not select.select([self.fd], [], [], left)[0]:
                break
            self.pending += os.read(self.fd, 4096)
        data, self.pending = self.pending[:n], self.pending[n:]
        return data

    def read_line(self):
        line = b""
        while True:
            c = self.read(1, timeout=3600)
            if c in (b"\r", b"\n", b""):
                return line.decode("latin-1")
            line += c

    def write(self, data):
        os.write(self.fd, data)

    def reply(self, lines):
        self.write(b"\r\n" + b"".join(l.encode("latin-1") + b"\r\n" for l in lines) + b"\r\n>")

    # --- state ---------------------------------------------------------------------------
    def path(self, name):
        return os.path.join(self.state, name)

    def stored(self, name):
        try:
            with open(self.path(name), "rb") as f:
                return f.read()
        except FileNotFoundError:
            return b""

    def rom_files(self):
        top = self.path("rom")
        for folder, _, names in os.walk(top):
            for name in names:
                full = os.path.join(folder, name)
                yield "/rom" + full[len(top):], os.path.getsize(full)

    def free_ram(self):
        return self.ram_size - sum(len(d) for d in self.ram.values())

    def free_rom(self):
        return self.rom_size - sum(size for _, size in self.rom_files())

    def parameter(self, key):
        """The value of key in Parameters.txt, or None when it holds no such line."""
        for line in self.stored("Parameters.txt").decode("latin-1").splitlines():
            k, sep, v = line.partition("=")
            if sep and k.strip() == key:
                return v.strip()
        return None

    # --- commands ------------------------------------------------------------------------
    def version(self):
        held = [(key, self.parameter(key)) for key in ("machineType", "licenseCode")]
        return ["serialNo = %d" % self.serial, "firmwareVer = stand-in 1.0",
                "freeRam = %d" % self.free_ram(), "freeFlash = %d" % self.free_rom(),
                "description = controller stand-in"] + [
            key + " = " + value for key, value in held if value is not None]

    def listing(self):
        files = [(p, len(d)) for p, d in self.ram.items()] + list(self.rom_files())
        tree = {}
        for d in EMPTY_DIRS:
            node = tree
            for part in d.strip("/").split("/"):
                node = node.setdefault(part, {})
        for p, size in files:
            node = tree
            parts = p.strip("/").split("/")
            for part in parts[:-1]:
                node = node.setdefault(part, {})
            node[parts[-1]] = size
        lines = []

        def walk(node, indent):
            for name in sorted(node):
                if isinstance(node[name], dict):
                    lines.append(" " * indent + "(dir) " + name)
                    walk(node[name], indent + 1)
                else:
                    lines.append(" " * indent + "%d %s" % (node[name], name))
        walk(tree, 1)
        return lines

    def delete(self, p):
        if p in self.ram:
            del self.ram[p]
            return []
        full = self.path("rom" + p[len("/rom"):]) if p.startswith("/rom/") else None
        if full and os.path.isfile(full):
            os.remove(full)
            return []
        return ["no such file " + p]

    def store(self, command, name, data):
        if command == "Q":
            with open(self.path("executed.log"), "a") as log:
                log.write("%s %d\n" % (name, len(data)))
        elif name in ("Parameters.txt", "ToolList.txt"):
            with open(self.path(name), "wb") as f:
                f.write(data)
        else:
            p = name if name.startswith("/") else "/ram/cncprg/" + name
            if p.startswith("/rom/"):
                full = self.path("rom" + p[len("/rom"):])
                os.makedirs(os.path.dirname(full), exist_ok=True)
                with open(full, "wb") as f:
                    f.write(data)
            else:
                self.ram[p] = data

    def fits(self, command, name, size):
        if command == "Q" or name in ("Parameters.txt", "ToolList.txt"):
            return True
        if name.startswith("/rom/"):
            return size <= self.free_rom()
        return size <= self.free_ram()

    def block(self):
        """(number, data) of the next block, 'EOT', 'CAN' for CAN CAN, or None when it is broken
        or missing."""
        head = self.read(1)
        if not head:
            return None
        if head[0] == EOT:
            return "EOT"
        if head[0] == CAN and self.read(1) == bytes([CAN]):
            return "CAN"
        if head[0] not in (SOH, STX):
            return None
        size = 128 if head[0] == SOH else 1024
        rest = self.read(size + 4)
        if len(rest) != size + 4 or rest[0] ^ rest[1] != 0xFF:
            return None
        data = rest[2:2 + size]
        if crc16(data) != (rest[-2] << 8 | rest[-1]):
            return None
        return rest[0], data

    def next_block(self):
        """The next block or 'EOT', asking again with NAK while it is broken or missing; None when
        the sender cancels or five in a row don't come."""
        for _ in range(5):
            got = self.block()
            if got == "CAN":
                return None
            if got is not None:
                return got
            self.read(len(self.pending))
            self.write(bytes([NAK]))
        return None

    def ymodem(self, command):
        self.write(b"CC")
        got = self.block()
        while got is None or got == "EOT":
            if not self.pending and not select.select([self.fd], [], [], 10)[0]:
                return
            self.read(len(self.pending))
            self.write(bytes([NAK]))
            got = self.block()
        if got == "CAN":
            return
        name, _, rest = got[1].partition(b"\0")
        name = name.decode("latin-1")
        size = int(rest.partition(b"\0")[0] or b"0")
        if not self.fits(command, name, size):
            self.write(bytes([CAN, CAN]))
            return
        self.write(bytes([ACK]) + b"C")
        data, expected = b"", 1
        while True:
            got = self.next_block()
            if got is None:
                return  # the sender has gone: the partial file is dropped
            if got == "EOT":
                break
            if got[0] == expected & 0xFF:
                data += got[1]
                expected += 1
            self.write(bytes([ACK]))
        self.write(bytes([ACK]) + b"C")
        if self.next_block() is None:
            return
        self.store(command, name, data[:size])
        self.write(bytes([ACK]) + b"\r\n\r\n>")

    def hex_record(self, line):
        record = bytes.fromhex(line[1:])
        if len(record) != record[0] + 5 or sum(record) & 0xFF:
            raise ValueError("bad record")
        with open(self.path("firmware.hex"), "a") as f:
            f.write(line + "\n")

    def serve(self):
        while True:
            line = self.read_line().strip()
            if not line:
                continue
            command, _, argument = line.partition(" ")
            if line.startswith(":"):
                try:
                    self.hex_record(line)
                except ValueError:
                    print("broken firmware record: " + line, file=sys.stderr)
            elif command == "H":
                self.reply([])
            elif command == "V":
                self.reply(self.version())
            elif command in ("P", "T"):
                text = self.stored("Parameters.txt" if command == "P" else "ToolList.txt")
                self.reply(text.decode("latin-1").splitlines())
            elif command == "L":
                self.reply(self.listing())
            elif command == "D":
                self.reply(self.delete(argument.strip()))
            elif command in ("U", "M", "Q"):
                self.ymodem(command)
            else:
                self.reply(["unknown command " + command])


def main():
    parser = argparse.ArgumentParser(description="stand-in for the CNC controller")
    parser.add_argument("link", help="path that the pseudo-terminal is linked to")
    parser.add_argument("state", help="folder for the ROM files, parameters and tool list")
    parser.add_argument("--serial", type=int, default=4711)
    parser.add_argument("--ram", type=int, default=65536, help="RAM capacity in bytes")
    parser.add_argument("--rom", type=int, default=524288, help="flash capacity in bytes")
    args = parser.parse_args()
    master, slave = os.openpty()
    tty.setraw(slave)
    if os.path.lexists(args.link):
        os.remove(args.link)
    os.symlink(os.ttyname(slave), args.link)
    print("controller stand-in on " + args.link, flush=True)
    try:
        Controller(master, args.state, args.serial, args.ram, args.rom).serve()
    finally:
        os.remove(args.link)


if __name__ == "__main__":
    main()
