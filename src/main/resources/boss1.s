/img/boss1 -32 -28 | -28 -24 28 28 | -26 -22 26 28
/img/claw 28 -8 | | 28 -8 44 8
/img/bshot -4 -4 | -3 -3 3 3 | -3 -3 3 3
/img/bfx -12 -12
/img/bburst -24 -24
