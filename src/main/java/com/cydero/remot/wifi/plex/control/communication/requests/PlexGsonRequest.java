package com.cydero.remot.wifi.plex.control.communication.requests; public class PlexGsonRequest {}
