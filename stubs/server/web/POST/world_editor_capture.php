{"ok":true}
