package com.cydero.remot.wifi.plex.control.commandsender.httpclient; public class HttpURLConnectionClient {}
