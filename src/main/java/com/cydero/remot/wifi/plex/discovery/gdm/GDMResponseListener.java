package com.cydero.remot.wifi.plex.discovery.gdm; public class GDMResponseListener {}
