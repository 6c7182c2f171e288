package com.cydero.remot.wifi.vnc.exception; public class VncAuthenticationException {}
