/img/orb -6 -6 | | -5 -5 5 5
/img/orb -6 -6 | | -5 -5 5 5
/img/orb -6 -6 | | -5 -5 5 5
/img/orb -6 -6 | | -5 -5 5 5
/img/orb -6 -6 | | -5 -5 5 5
/img/orb -6 -6 | | -5 -5 5 5
/img/orb -6 -6 | | -5 -5 5 5
/img/boss2 -32 -28 | -28 -24 28 28 | -26 -22 26 28
/img/tether -14 -76
/img/spikes -24 28 | | -24 28 24 36
/img/bshot -4 -4 | -3 -3 3 3 | -3 -3 3 3
/img/bfx -12 -12
/img/bburst -24 -24
