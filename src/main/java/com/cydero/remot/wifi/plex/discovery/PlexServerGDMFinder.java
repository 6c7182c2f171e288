package com.cydero.remot.wifi.plex.discovery; public class PlexServerGDMFinder {}
