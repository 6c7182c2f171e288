package com.cydero.remot.wifi.plex.model; public class PlexServer {}
