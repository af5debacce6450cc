9ms=1
6/e1.s
a
9ms=2
6/e2.s
a
