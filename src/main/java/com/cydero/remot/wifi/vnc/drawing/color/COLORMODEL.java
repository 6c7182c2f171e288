package com.cydero.remot.wifi.vnc.drawing.color; public class COLORMODEL {}
