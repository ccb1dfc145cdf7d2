# image ox oy | body boxes | attack boxes
/img/player -8 -24 | -6 -22 6 0
/img/patk -8 -24 | -6 -22 6 0 | 6 -20 16 -4
/img/shield -20 -32
/img/strike -24 -36 | | -24 -36 24 4
/img/gato -8 -16
/img/gatoh -8 -16
/img/shooter -8 -24 | -6 -22 6 0 | -6 -22 6 0
/img/shooter -8 -24 | -6 -22 6 0
/img/shot -4 -8 | -3 -7 3 -1 | -3 -7 3 -1
/img/jumper -8 -16 | -6 -14 6 0 | -6 -14 6 0
/img/jumper -8 -16 | -6 -14 6 0
/img/walk6 -8 -16 | -6 -14 6 0 | -6 -14 6 0
/img/walk6 -8 -16 | -6 -14 6 0
/img/walk7 -8 -16 | -6 -14 6 0 | -6 -14 6 0
/img/walk7 -8 -16 | -6 -14 6 0
/img/walk8 -8 -16 | -6 -14 6 0 | -6 -14 6 0
/img/walk8 -8 -16 | -6 -14 6 0
/img/walk9 -8 -16 | -6 -14 6 0 | -6 -14 6 0
/img/walk9 -8 -16 | -6 -14 6 0
/img/flyer -8 -12 | -6 -11 6 -1 | -6 -11 6 -1
/img/flyer -8 -12 | -6 -11 6 -1
/img/minion -6 -12 | -5 -11 5 0 | -5 -11 5 0
/img/minion -6 -12 | -5 -11 5 0
