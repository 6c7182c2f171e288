package com.cydero.remot.wifi.plex.control.commandsender; public class CommandExecutorService {}
