# The guard: bumping into him starts a sparring fight.
say 守卫|站住！想去原野，先和我比试一下！
fight 3
say 守卫|身手不错，路上小心。
