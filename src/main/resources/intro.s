/img/panel0 0 0
/img/panel1 0 0
/img/panel2 0 0
/img/camy 0 0
/img/cgato 0 0
/img/bell 0 0
/img/gang1 0 0
/img/gang2 0 0
