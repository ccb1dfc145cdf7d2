# Main menu button: frame 0 plain, frame 1 highlighted. Labels are centred on box 0's middle.
/menu_btn -80 -9 | -80 -9 80 21
/menu_btn_hi -80 -9
