8ms=3
M/s1.pak
3/m.map,/t.png
03,3
<7,d,5,3
g0,0
I
