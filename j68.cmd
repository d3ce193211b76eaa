// j68 key bindings: command <TAB> key code <TAB> modifiers (java.awt.event.KeyEvent values)
RESET	123	0	// F12
Pause	19	0	// Pause
VKEY	121	0	// F10
FullScreen	122	0	// F11
ScreenShot	154	0	// Print Screen
