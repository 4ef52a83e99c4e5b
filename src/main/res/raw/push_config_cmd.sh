# Copies the launcher's data files to the project directory on a phone (G.sProjConfPath), where
# they take the place of the copies in res/raw.
adb remount
adb shell mkdir -p /system/etc/GN_Launcher
for f in config default_workspace bottom_tooler app_position apps_hide_from_mainmenu \
         replace_appshortcut_config replace_widget_config heavy_widgets_config need \
         wallpapers extra_wallpapers; do
    adb push "$f.xml" /system/etc/GN_Launcher/
done
