package com.cydero.remot.wifi.boxee.network.http.discovery; public class BoxeeServer {}
