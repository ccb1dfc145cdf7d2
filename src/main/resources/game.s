/img/hud 0 0
/img/fruit -6 -12 | -6 -12 6 0
/img/bonus -6 -12 | -6 -12 6 0
/img/power -6 -12 | -6 -12 6 0
/img/hook -6 -12 | -6 -12 6 0
/img/fx8 -4 -4
/img/fx16 -8 -8
/img/fx24 -12 -12
